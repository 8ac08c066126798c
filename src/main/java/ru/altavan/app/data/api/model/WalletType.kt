/*
 * Names wallet kinds; each annotated JSON name matches its constant name exactly.
 */
package ru.altavan.app.data.api.model

import com.google.gson.annotations.SerializedName

enum class WalletType {
    @SerializedName("DEPOSIT")
    DEPOSIT,
    @SerializedName("PACKET")
    PACKET,
    @SerializedName("DEBT")
    DEBT
}
