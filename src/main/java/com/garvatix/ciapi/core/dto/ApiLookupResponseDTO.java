package com.garvatix.ciapi.core.dto;

/**
 * A lookup table of ids and translated texts. The list starts empty, so an empty response
 * can be iterated.
 */
public class ApiLookupResponseDTO {

    private ApiLookupDTO[] ApiLookupDTOList = new ApiLookupDTO[0];

    public ApiLookupDTO[] getApiLookupDTOList() {
        return ApiLookupDTOList;
    }
}
