/*
 * Orders StepMinute values by ascending timestamp, for sorting them chronologically.
 */
package org.meldaren.emassa.service

import org.meldaren.emassa.health.StepMinute

class StepMinuteTimestampComparator : Comparator<StepMinute> {

    override fun compare(o1: StepMinute, o2: StepMinute): Int = compareValues(o1.timestamp, o2.timestamp)
}
