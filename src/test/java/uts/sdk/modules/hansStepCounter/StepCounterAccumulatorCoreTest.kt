/*
 * Tests StepCounterAccumulatorCore's pure day bookkeeping without an Android runtime. It covers
 * how a raw counter observation becomes a DayRecord and GlobalState, when and why a day is marked
 * inaccurate, how notes merge, and how a persisted snapshot is built. observe varies only the raw
 * total, the boot marker and the previous day, against a record that already counts 100 steps.
 */
package uts.sdk.modules.hansStepCounter

import uts.sdk.modules.hansStepCounter.StepCounterAccumulatorCore.DayRecord
import uts.sdk.modules.hansStepCounter.StepCounterAccumulatorCore.GlobalState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StepCounterAccumulatorCoreTest {
    /**
     * An accurate record for d1 holding 100 steps with no note; every same-day rise is added to
     * those 100.
     */
    private val counting = DayRecord("d1", 100, 0, 10, 10, true, null)

    /** One observation on day d1 (which starts at 0), after the last one of lastDay at raw 1000 and boot marker 0. */
    private fun observe(raw: Float, boot: Long = 0, lastDay: String = "d1", lastRaw: Float = 1000f) =
        StepCounterAccumulatorCore.observeRaw(raw, 5_000, boot, 0, "d1", lastDay, GlobalState(true, lastRaw, 1_000, 0), counting).dayRecord

    @Test
    fun firstObservationOnlySetsTheBaseline() {
        // With no prior state or record, the first raw total is stored as lastRaw and the day
        // starts at 0 steps.
        val result = StepCounterAccumulatorCore.observeRaw(1000f, 5_000, 0, 0, "d1", null, null, null)
        assertEquals(0, result.dayRecord.steps)
        assertTrue(result.globalState.hasLastRaw())
        assertEquals(1000f, result.globalState.lastRaw)
    }

    @Test
    fun sameDayRiseAddsWholeSteps() {
        // A rise of about 0.2 still adds one step (100 → 101). In the next case, 1250 − 1000 = 250
        // gives 350 steps, with the observation time 5 000 becoming lastUpdatedAt.
        assertEquals(101, observe(100.1f, lastRaw = 99.9f).steps)
        observe(1250f, boot = 120_000).let {
            assertEquals(350, it.steps)
            assertEquals(5_000, it.lastUpdatedAt)
        }
    }

    @Test
    fun rebootOrResetMarksTheDayInaccurate() {
        // A boot marker of 120 001 instead of 120 000, or a raw total that falls (900 < 1000),
        // keeps the 100 steps, adds nothing, and marks the day inaccurate with NOTE_REBOOT_GAP.
        for (record in listOf(observe(1250f, boot = 120_001), observe(900f))) {
            assertEquals(100, record.steps)
            assertFalse(record.isAccurate)
            assertEquals(StepCounterAccumulatorCore.NOTE_REBOOT_GAP, record.note)
        }
    }

    @Test
    fun dayChangeDropsTheDelta() {
        // When the last observation belongs to d0, the 250 rise is not credited to d1.
        observe(1250f, lastDay = "d0").let {
            assertEquals(100, it.steps)
            assertFalse(it.isAccurate)
            assertEquals(StepCounterAccumulatorCore.NOTE_CROSS_DAY_GAP, it.note)
        }
    }

    @Test
    fun lateFirstObservationTracksFromThen() {
        // The first record created 60 001 ms after day start is tracked from then and marked late.
        // At exactly 60 000 ms it is still accurate and tracked from the day's start.
        StepCounterAccumulatorCore.createDayRecord("d1", 60_001, 0).let {
            assertEquals(60_001, it.trackedFromTime)
            assertFalse(it.isAccurate)
            assertEquals(StepCounterAccumulatorCore.NOTE_FIRST_OBSERVATION_LATE, it.note)
        }
        StepCounterAccumulatorCore.createDayRecord("d1", 60_000, 0).let {
            assertEquals(0, it.trackedFromTime)
            assertTrue(it.isAccurate)
            assertNull(it.note)
        }
    }

    @Test
    fun mergeNoteSkipsBlanksAndRepeats() {
        // Blank notes are dropped, a word already present is not repeated, and new words are
        // appended after a space.
        assertEquals("a", StepCounterAccumulatorCore.mergeNote(null, "a"))
        assertEquals("a", StepCounterAccumulatorCore.mergeNote("a", " "))
        assertNull(StepCounterAccumulatorCore.mergeNote(" ", null))
        assertEquals("a b", StepCounterAccumulatorCore.mergeNote("a b", "b"))
        assertEquals("a c", StepCounterAccumulatorCore.mergeNote("a", "c"))
    }

    @Test
    fun persistedSnapshotEndsAtTheLaterOfUpdateAndTrackedStart() {
        val late = DayRecord("d1", 5, 70_000, 70_000, 60_000, false, "x")
        // For the late record, both endTime and trackedFromTime are 70 000, and the extra note is
        // merged as "x y". For the accurate record, endTime is 10 and trackedFromTime stays null.
        StepCounterAccumulatorCore.buildPersistedSnapshot(late, 0, "y").let {
            assertEquals(70_000, it.endTime)
            assertEquals(70_000L, it.trackedFromTime)
            assertEquals("x y", it.note)
        }
        assertEquals(10, StepCounterAccumulatorCore.buildPersistedSnapshot(counting, 0, null).endTime)
        assertNull(StepCounterAccumulatorCore.buildPersistedSnapshot(counting, 0, null).trackedFromTime)
    }
}
