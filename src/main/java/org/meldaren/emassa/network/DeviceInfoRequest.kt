/*
 * Describes the client device, OS and app version; only push_token is optional, defaulting to
 * null.
 */
package org.meldaren.emassa.network

data class DeviceInfoRequest(val device_type: String, val manufacturer: String, val model: String, val os_version: String, val app_version: String, val push_token: String? = null)
