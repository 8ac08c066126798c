/*
 * Turns HTTP responses whose JSON body carries an error list into typed exceptions thrown from the
 * OkHttp chain, and passes all other responses on with their body restored. The body is read once
 * as a string. Gson parses it into ErrorResponse to build the message text, and JSONObject parses
 * it again to read the "result" code and extra fields such as lockDriver and nearDepositPackage.
 * The result checks run in a fixed order, and the first match throws. When the errors list is
 * empty or missing, only an "invalid_grant" error field can lead to an exception.
 */
package ru.altavan.app.data.api.interceptor

import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import ru.altavan.app.data.api.exception.BikeAlreadyBooked
import ru.altavan.app.data.api.exception.BikeAlreadyOrdered
import ru.altavan.app.data.api.exception.BikeAvailableOnlyViaBluetoothException
import ru.altavan.app.data.api.exception.BikeBusy
import ru.altavan.app.data.api.exception.BikeNotFound
import ru.altavan.app.data.api.exception.BikeOfoAvailableOnlyViaBluetoothException
import ru.altavan.app.data.api.exception.DebtFoundException
import ru.altavan.app.data.api.exception.ErrorInvalidCard
import ru.altavan.app.data.api.exception.ErrorVerification
import ru.altavan.app.data.api.exception.NeedUpgradeDepositException
import ru.altavan.app.data.api.exception.ScooterAlreadyBooked
import ru.altavan.app.data.api.exception.ScooterAlreadyOrdered
import ru.altavan.app.data.api.exception.ScooterAvailableViaBluetooth
import ru.altavan.app.data.api.exception.ScooterNotFound
import ru.altavan.app.data.api.exception.ServerException
import ru.altavan.app.data.api.exception.ServerExceptionCodes
import ru.altavan.app.data.api.exception.UserBlockedException
import ru.altavan.app.data.api.exception.VehicleNotFound
import ru.altavan.app.data.api.exception.WrongSmsCodeException
import ru.altavan.app.data.api.model.ErrorItem
import ru.altavan.app.data.api.model.ErrorResponse
import ru.altavan.app.data.api.model.LockDriver

class ErrorHandlingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalResponse = chain.proceed(request)
        // Reading the body consumes its stream, so this one string serves both parses and the
        // rebuilt body at the end; a missing body becomes an empty string.
        val bodyString = originalResponse.body()?.string() ?: ""

        // Any parse failure, such as a non-JSON body, yields null, so the response goes to the
        // else branch and, with no error field, is returned unchanged.
        val resonseObj: ErrorResponse? = try {
            Gson().fromJson(bodyString, ErrorResponse::class.java)
        } catch (e: Exception) {
            null
        }

        if (resonseObj != null && resonseObj.errors != null && resonseObj.errors.isNotEmpty()) {
            // Each error item's non-empty values are joined by newlines. For example, items with
            // values ["Bike", ""] and null map to ["Bike", ""], and the filter below turns that
            // into "Bike".
            val listOfValues: List<String> =
                resonseObj.errors.map { errorEntry: ErrorItem ->
                    errorEntry.value?.filter { currentValue -> currentValue.isNotEmpty() }?.joinToString(
                        "\n"
                    ) ?: ""
                }
            val formattedError = listOfValues.filter { currentValue -> currentValue.isNotEmpty() }
                .joinToString("\n")


            val jObject = JSONObject(bodyString)

            // The result is compared as text with each code's toString(); optString gives "" for a
            // missing field, so then no code matches. For Bluetooth-only bikes, lockDriver picks
            // the exception: the Ofo driver also passes bluetoothTokenHash (0 if missing), the
            // tomsk driver gets the plain bike exception, and any other driver gets the scooter
            // one.
            if (jObject.optString("result") == ServerExceptionCodes.BikeAvailableOnlyViaBluetooth.toString()) {
                if (jObject.optString("lockDriver") == LockDriver.OfoLockDriver.driverName) {
                    throw BikeOfoAvailableOnlyViaBluetoothException(
                        formattedError,
                        jObject.optInt("bluetoothTokenHash"),
                        jObject.optString("lockDriver")
                    )
                } else if (jObject.optString("lockDriver") == "driver.bike.lock.tomsk.api") {
                    throw BikeAvailableOnlyViaBluetoothException(formattedError)
                } else {
                    throw ScooterAvailableViaBluetooth(
                        formattedError,
                        jObject.optString("lockDriver")
                    )
                }
            }

            // An empty or literal "null" nearDepositPackage counts as absent, so this code then
            // falls through to the later checks.
            if (jObject.optString("result") == ServerExceptionCodes.ErrorRateMaxLimit.toString()
                && jObject.optString("nearDepositPackage") != ""
                && jObject.optString("nearDepositPackage") != "null"
            ) {
                throw NeedUpgradeDepositException(
                    formattedError,
                    jObject.optString("nearDepositPackage")
                )
            }

            if (jObject.optString("result") == ServerExceptionCodes.DebtFound.toString()) {
                throw DebtFoundException(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.VehicleNotFound.toString()) {
                throw VehicleNotFound(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.BikeNotFound.toString()) {
                throw BikeNotFound(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.BikeAlreadyBooked.toString()) {
                throw BikeAlreadyBooked(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.BikeAlreadyOrdered.toString()) {
                throw BikeAlreadyOrdered(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.BikeBusy.toString()) {
                throw BikeBusy(formattedError)
            }


            if (jObject.optString("result") == ServerExceptionCodes.ScooterNotFound.toString()) {
                throw ScooterNotFound(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.ScooterAlreadyBooked.toString()) {
                throw ScooterAlreadyBooked(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.ScooterAlreadyOrdered.toString()) {
                throw ScooterAlreadyOrdered(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.ScooterBusy.toString()) {
                throw ScooterAlreadyOrdered(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.ErrorVerification.toString()) {
                throw ErrorVerification(formattedError)
            }

            if (jObject.optString("result") == ServerExceptionCodes.AvailableViaBluetooth.toString()) {
                throw ScooterAvailableViaBluetooth(
                    formattedError,
                    jObject.optString("lockDriver")
                )
            }

            if (jObject.optString("result") == ServerExceptionCodes.ErrorInvalidCard.toString()) {
                throw ErrorInvalidCard(formattedError)
            }

            // This is reached only when no result code above matched. A body without a "key" field
            // throws a generic ServerException with the joined messages; otherwise the response
            // goes on.
            if (jObject.optString("key") == "") {
                throw ServerException(formattedError)
            }
        } else {
            // Order matters here: an "invalid_grant" error with no description throws
            // UserBlockedException first, so the check below only sees "invalid_grant" with a
            // description.
            if (!resonseObj?.error.isNullOrEmpty() && resonseObj?.errorDescription.isNullOrEmpty()) {
                if (resonseObj?.error == "invalid_grant") {
                    throw UserBlockedException("errorResponse.error")
                }
            }
            // The server's error description becomes the exception message.
            if (!resonseObj?.error.isNullOrEmpty() && resonseObj?.error == "invalid_grant") {
                throw WrongSmsCodeException(
                    resonseObj?.errorDescription ?: "Неверный код из смс"
                )
            }
        }

        // The body is rebuilt from the saved string with the original content type, because the
        // original stream was already consumed above.
        val newBody =
            ResponseBody.create(originalResponse.body()?.contentType(), bodyString)
        return originalResponse.newBuilder().body(newBody).build()

    }
}
