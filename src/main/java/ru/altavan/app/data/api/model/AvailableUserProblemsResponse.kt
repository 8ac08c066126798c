/*
 * Reads the list of problem groups from the JSON key "problemGroups".
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

data class AvailableUserProblemsResponse(
    @SerializedName("problemGroups")
    val problemGroups: List<UserProblem>
)
