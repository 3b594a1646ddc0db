package com.garvatix.ciapi.core.dto;

/**
 * Result of deleting a watchlist; callers do not read it.
 */
public class ApiDeleteWatchlistResponseDTO {
}
