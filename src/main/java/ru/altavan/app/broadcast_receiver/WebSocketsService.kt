package ru.altavan.app.broadcast_receiver

import android.app.Service
import android.content.Intent
import android.os.IBinder

class WebSocketsService: Service() {

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

}
