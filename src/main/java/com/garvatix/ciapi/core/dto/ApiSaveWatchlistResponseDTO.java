/*
 * Declares no fields, so each instance carries no data.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSaveWatchlistResponseDTO {
}
