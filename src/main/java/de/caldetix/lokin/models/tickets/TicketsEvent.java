package de.caldetix.lokin.models.tickets;

/**
 * One event of the tickets data. No screen shows tickets, so the app reads no field of it.
 */
public class TicketsEvent {
}
