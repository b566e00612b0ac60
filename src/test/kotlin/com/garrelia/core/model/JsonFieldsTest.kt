/*
 * Unit tests for the JsonFields readers and the withFields extension, run against one parsed
 * object whose fields hold a string, a quoted number, a decimal, a boolean, a null and an id. The
 * readers return null rather than converting when the JSON type is wrong, and withFields builds a
 * changed object from pairs.
 */
package com.garrelia.core.model

import com.garrelia.core.model.JsonFields.withFields
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class JsonFieldsTest {
    /**
     * Each test reads this object; withFields returns a new object, so later reads of obj still
     * see all six fields.
     */
    private val obj = Json.parseToJsonElement(
        """{"name":"Ada","count":"5","size":2.7,"flag":true,"none":null,"id":"x1"}""",
    ).jsonObject

    @Test
    fun `fields of the wrong JSON type read as null`() {
        assertEquals("Ada", JsonFields.getString(obj, "name"))
        // "size" holds a number, so getString returns null rather than its text.
        assertNull(JsonFields.getString(obj, "size"))
        assertNull(JsonFields.stringField(obj, "none"))
        assertNull(obj.stringField("missing"))
        // primitiveString returns null for the boolean primitive, as getString does for the
        // number.
        assertNull(obj["flag"]?.primitiveString())
        // Numbers truncate toward zero; a quoted number is read by its content.
        assertEquals(2, JsonFields.getInt(obj, "size"))
        assertEquals(5, JsonFields.getInt(obj, "count"))
        assertEquals(true, JsonFields.getBoolean(obj, "flag"))
        assertNull(JsonFields.getBoolean(obj, "name"))
    }

    @Test
    fun `withFields sets fields and removes those given null`() {
        val changed = obj.withFields("id" to null, "name" to JsonPrimitive("Bo"))
        assertNull(changed["id"])
        assertEquals("Bo", changed.stringField("name"))
        // Six fields minus the removed "id" gives five; replacing "name" does not change the
        // count.
        assertEquals(obj.size - 1, changed.size)
    }
}
