/*
 * A market tag that also holds an array of child tags.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Arrays;

public class ApiPrimaryMarketTagDTO extends ApiMarketTagDTO implements Serializable {
    private ApiMarketTagDTO[] Children;

    /**
     * Sorts Children in place with compareTo on every call.
     */
    public ApiMarketTagDTO[] getChildren() {
        if (Children != null) {
            Arrays.sort(Children);
        }

        return Children;
    }
}
