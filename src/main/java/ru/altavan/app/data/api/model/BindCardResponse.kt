/*
 * Card binding result, where acsUrl, paReq and md are the 3-D Secure values that go with
 * needSecure3D.
 */
package ru.altavan.app.data.api.model

class BindCardResponse(
        val needSecure3D: Boolean,
        val acsUrl: String,
        val paReq: String,
        val md: String
)
