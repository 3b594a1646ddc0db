/*
 * Pairs a legal party id with a name; AccountInformationResponseDTO keeps an array of these as its
 * account holders, and neither field is checked.
 */
package com.garvatix.ciapi.core.dto;

public class ApiAccountHolderDTO {

    private int LegalPartyId;

    private String Name;

    public int getLegalPartyId() {
        return LegalPartyId;
    }

    public void setLegalPartyId(int legalPartyId) {
        LegalPartyId = legalPartyId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

}
