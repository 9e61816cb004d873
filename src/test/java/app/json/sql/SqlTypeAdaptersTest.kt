/*
 * Tests the Gson adapters for java.sql Date, Time and Timestamp. The factories are registered on a
 * builder, and each test checks that values survive a round trip through JSON. The first test
 * covers the default formats and null or malformed input. The second covers pattern-based
 * converters, which must keep millisecond precision.
 */
package app.json.sql

import app.json.sql.SqlTypeAdapters as S
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.sql.Time
import java.sql.Timestamp
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqlTypeAdaptersTest {

    @Test
    fun gsonReadsAndWritesSqlTypesAndNulls() {
        // Registers all three factories, so these sql types use them rather than Gson's reflection
        // on their fields.
        val gson = GsonBuilder()
            .registerTypeAdapterFactory(S.SQL_DATE_ADAPTER_FACTORY)
            .registerTypeAdapterFactory(S.SQL_TIME_ADAPTER_FACTORY)
            .registerTypeAdapterFactory(S.SQL_TIMESTAMP_ADAPTER_FACTORY)
            .create()
        val date = java.sql.Date.valueOf("2020-01-05")
        // sql Date uses a date-only pattern, e.g. "Jan 5, 2020". Time uses a 12-hour clock, so
        // 14:05:09 is written as "02:05:09 PM".
        assertEquals("\"Jan 5, 2020\"", gson.toJson(date))
        assertEquals(date, gson.fromJson("\"Jan 5, 2020\"", java.sql.Date::class.java))
        val time = Time.valueOf("14:05:09")
        assertEquals("\"02:05:09 PM\"", gson.toJson(time))
        assertEquals(time, gson.fromJson("\"02:05:09 PM\"", Time::class.java))
        // Timestamp is written as a java.util.Date, so it must match plain Gson's output for the
        // same millis, 3 s after the date.
        val ts = Timestamp(date.time + 3_000)
        val json = gson.toJson(ts)
        assertEquals(Gson().toJson(java.util.Date(ts.time)), json)
        assertEquals(ts, gson.fromJson(json, Timestamp::class.java))

        // For each type, null round-trips as JSON null, and text that does not parse throws
        // JsonSyntaxException.
        for (type in listOf(java.sql.Date::class.java, Time::class.java, Timestamp::class.java)) {
            val adapter = gson.getAdapter(type)
            assertEquals("null", adapter.toJson(null))
            assertNull(adapter.fromJson("null"))
            assertThrows(JsonSyntaxException::class.java) { adapter.fromJson("\"bad\"") }
        }
    }

    @Test
    fun convertersKeepTheMilliseconds() {
        val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        val gson = GsonBuilder()
            .registerTypeAdapterFactory(S.DATE_FACTORY.createAdapterFactory(pattern))
            .registerTypeAdapterFactory(S.TIMESTAMP_FACTORY.createAdapterFactory(pattern))
            .create()
        // 20 min 34.567 s after the epoch is 1,234,567 ms. Timestamp keeps the .567 fraction as
        // 567,000,000 nanos.
        val json = "\"1970-01-01T00:20:34.567+0000\""
        assertEquals(1_234_567L, gson.fromJson(json, java.sql.Date::class.java).time)
        assertEquals(567_000_000, gson.fromJson(json, Timestamp::class.java).nanos)
    }
}
