/*
 * Gson picks the constant whose SerializedName exactly matches the result string in a response.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

enum class ResultType {
    @SerializedName("Success")
    SUCCESS,
    @SerializedName("DepositNotEnough")
    DepositNotEnough,
    @SerializedName("DebtFound")
    DebtFound
}
