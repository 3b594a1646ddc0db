package com.garvatix.ciapi.core.dto;

/**
 * Result of deleting a session; callers do not read it.
 */
public class ApiLogOffResponseDTO {
}
