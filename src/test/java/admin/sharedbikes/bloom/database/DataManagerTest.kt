/*
 * Saves two locks, finds one by MAC, updates it by id with a new name and MAC, and clears the
 * table, checking the database after each step.
 */
package admin.sharedbikes.bloom.database

import admin.sharedbikes.bloom.api.bikelist.BikeData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    @Test
    fun savesFindsUpdatesAndClearsLocks() {
        // Cleared first, since the database may still hold rows from other tests.
        DataManager.Lock.clearTable()
        DataManager.Lock.saveLocks(listOf(
                BikeData(7, "Bike 7", "REPUBLIC", "AA:00", "rack", "2", "LD1"),
                BikeData(8, "Bike 8", "LINKA", "BB:00", "yard", "1", "L2")))

        val bike = DataManager.Lock.getBike("BB:00")!!
        assertEquals(listOf(8, "Bike 8", "LINKA", "BB:00", "yard", "1", "L2"),
                listOf(bike.id, bike.name, bike.lockType, bike.macAddress, bike.description, bike.lockTypeVersion, bike.model))

        bike.name = "Bike 8b"
        bike.macAddress = "CC:00"
        // The update is keyed by id 8. The old MAC then finds nothing, the new one finds the
        // renamed row, and the other lock is unchanged.
        DataManager.Lock.updateLock(bike, 8)
        assertNull(DataManager.Lock.getBike("BB:00"))
        assertEquals("Bike 8b", DataManager.Lock.getBike("CC:00")!!.name)
        assertEquals("Bike 7", DataManager.Lock.getBike("AA:00")!!.name)

        DataManager.Lock.clearTable()
        assertNull(DataManager.Lock.getBike("AA:00"))
    }
}
