/*
 * Holds a map zone warning state, defaulting to NoWarning with zero penalty.
 */
package ru.altavan.app.data.api.model

import ru.altavan.app.ui.main.map.MapView

data class UserZoneStatusWarningModel(
    var warningStatus: MapView.ZoneWarning = MapView.ZoneWarning.NoWarning,
    var penaltyValue: Int = 0
)
