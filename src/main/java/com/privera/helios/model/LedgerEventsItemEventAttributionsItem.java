package com.privera.helios.model;

/**
 * An attribution of the event; the library sends the list empty.
 */
public class LedgerEventsItemEventAttributionsItem {
}
