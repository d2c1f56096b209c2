package yo.nativeland.shared.town.street

import org.junit.Assert.assertEquals
import org.junit.Test
import rs.core.time.TimeController

/**
 * The street's spawn delay runs on the renderer's frame clock and comes round again after every
 * spawn while the street holds fewer than its maximum.
 */
class SpawnSchedulerTest {
    private val clock = TimeController().also {
        // The controller passes a frame's delta on to its listeners only while playing.
        it.setPlaying(true)
    }

    @Test
    fun spawnsAfterEachDelayUntilTheStreetIsFull() {
        val scheduler = SpawnScheduler(clock)
        scheduler.fixedDelay = 500
        var spawns = 0
        scheduler.spawnEvent.add { spawns++ }

        scheduler.setMaxCount(2)
        clock.setPosition(400)
        assertEquals(0, spawns)
        clock.setPosition(100)
        assertEquals(1, spawns)

        // The spawned car is on the street: the next delay starts.
        scheduler.setActiveCount(1)
        clock.setPosition(500)
        assertEquals(2, spawns)

        // Full: no delay runs until a car leaves.
        scheduler.setActiveCount(2)
        clock.setPosition(5000)
        assertEquals(2, spawns)
        scheduler.setActiveCount(1)
        clock.setPosition(500)
        assertEquals(3, spawns)
    }

    @Test
    fun aRefreshEveryFrameKeepsTheRunningDelay() {
        val scheduler = SpawnScheduler(clock)
        scheduler.fixedDelay = 500
        var spawns = 0
        scheduler.spawnEvent.add { spawns++ }

        // The street sets its interval and maximum once, then refreshes on every frame.
        scheduler.setIntervalMs(20_000f)
        scheduler.setMaxCount(1)
        repeat(10) {
            scheduler.update()
            clock.setPosition(50)
        }
        assertEquals(1, spawns)
    }
}
