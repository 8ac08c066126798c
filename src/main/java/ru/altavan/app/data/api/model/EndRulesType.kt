/*
 * Gson reads "Enroll" as CREDIT and "Withdraw" as DEBIT, while EMPTY keeps its own name.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

enum class EndRulesType {
    @SerializedName("Enroll")
    CREDIT,
    @SerializedName("Withdraw")
    DEBIT,
    EMPTY
}
