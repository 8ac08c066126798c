package ru.altavan.app.data.repository

/**
 * Параметры отображения на карте в зависимости от уровня ее масштабирования
 */
data class MapScaleSettings(

    val minMapScale: Float,
    val maxMapScale: Float,

    val useZoneMarkerMaxScale: Float,

    val endZonePolygonMinScale: Float,

    val endZoneMarkerMinScale: Float,
    val vehicleMinimizedMarkerMinScale: Float,
    val vehicleFullSizeMarkerMinScale: Float
) {
    /**
     * Определить, нужно ли отображать на карте маркеры границ зоны
     *
     * @param zoomLevel Текущий уровень масштабирования карты
     */
    fun isNeedShowUseZoneMarkers(zoomLevel: Float): Boolean = zoomLevel in 0f..useZoneMarkerMaxScale

    /**
     * Определить, нужно ли отображать на карте полигоны конечной зоны
     *
     * @param zoomLevel Текущий уровень масштабирования карты
     */
    fun isNeedShowEndZonePolygons(zoomLevel: Float): Boolean = zoomLevel in endZonePolygonMinScale..21f

    /**
     * Определить, нужно ли отображать на карте маркеры конечной зоны
     *
     * @param zoomLevel Текущий уровень масштабирования карты
     */
    fun isNeedShowEndZoneMarkers(zoomLevel: Float): Boolean = zoomLevel in endZoneMarkerMinScale..21f

    /**
     * Определить, как отображать маркеры доступного транспорта
     *
     * @param zoomLevel Текущий уровень масштабирования карты
     */
    fun vehicleMarkersState(zoomLevel: Float): VehicleMarkerState = when (zoomLevel) {
        in 0f..vehicleMinimizedMarkerMinScale -> VehicleMarkerState.None
        in vehicleMinimizedMarkerMinScale..vehicleFullSizeMarkerMinScale -> VehicleMarkerState.Minimized
        else -> VehicleMarkerState.FullSize
    }

    /**
     * Состояние маркеров доступного транспорта
     */
    enum class VehicleMarkerState {
        /**
         * Маркеры видны во всю ширину
         */
        FullSize,

        /**
         * Маркеры видны, но с минимальной шириной
         */
        Minimized,

        /**
         * Маркеры не видны на карте
         */
        None
    }
}
