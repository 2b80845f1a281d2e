/*
 * Adapts LocalStore's noteFrom conversion into a function turning one JSONObject into an
 * AdminNote.
 */
package com.oblavan.app.data

import com.oblavan.app.model.AdminNote
import org.json.JSONObject

private class LoadNotesMapper(
    private val store: LocalStore
) : (JSONObject) -> AdminNote {
    override fun invoke(json: JSONObject): AdminNote = with(store) { json.noteFrom() }
}
