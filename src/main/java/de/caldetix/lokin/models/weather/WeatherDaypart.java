package de.caldetix.lokin.models.weather;

/**
 * The forecast of one part of a day. The forecast is loaded but never shown, so the app reads no
 * field of it.
 */
public class WeatherDaypart {
}
