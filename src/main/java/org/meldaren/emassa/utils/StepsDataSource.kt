package org.meldaren.emassa.utils

/**
 * Where step counts come from. AUTO prefers Health Connect and falls back to the phone's sensor.
 */
enum class StepsDataSource { AUTO, SENSOR, HEALTH_CONNECT }
