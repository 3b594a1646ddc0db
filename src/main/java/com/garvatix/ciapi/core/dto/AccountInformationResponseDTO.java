/*
 * Holds the client and trading account details that ServiceMethods.GetClientAndTradingAccount
 * returns, as plain fields with getters and setters and no checks or derived values. The type
 * nests, because LinkedClientAccounts holds further instances of this same class, so code walking
 * linked accounts meets the same shape at each level. Until a setter runs, fields keep Java
 * defaults (null, 0, false); the one exception is DaysUntilExpiryForDemo, which starts at -1.
 * Array getters return the stored array itself, so a caller changing an element changes this
 * object too.
 */
package com.garvatix.ciapi.core.dto;

public class AccountInformationResponseDTO {

    private String LogonUserName;
    private String PersonalEmailAddress;
    private int ClientAccountId;
    private String ClientAccountCurrency;
    /**
     * Null until setTradingAccounts runs; an empty array and a null array are both possible and
     * mean different things to callers that loop over it.
     */
    private ApiTradingAccountDTO[] TradingAccounts;
    private int CultureId;
    /**
     * Each linked entry is another AccountInformationResponseDTO, which may carry its own
     * LinkedClientAccounts, so a full walk must recurse and must stop on null.
     */
    private AccountInformationResponseDTO[] LinkedClientAccounts;
    /**
     * Read through isNfaEnabledClient; the class has no setter for this flag, so within this class
     * it is only read and stays false unless written directly.
     */
    private boolean IsNfaEnabledClient;
	/**
	 * Read through isDMAClient; like IsNfaEnabledClient it has no setter here and defaults to
	 * false.
	 */
	private boolean IsDMAClient;
    /**
     * Starts at -1 rather than 0, so an object whose value was never set returns -1 from
     * getDaysUntilExpiryForDemo, while a demo that has reached expiry can return 0.
     */
    private float DaysUntilExpiryForDemo = -1;
    private String LegalPartyUniqueReference;
    private boolean Is2FAEnabledAO;
    private String AccountOperatorId;
    private RegulatoryDTO Regulatory;
    private ApiAccountHolderDTO[] AccountHolders;

    public String getLogonUserName() {
        return LogonUserName;
    }

    public void setLogonUserName(String logonUserName) {
        LogonUserName = logonUserName;
    }

    public String getPersonalEmailAddress() {
        return PersonalEmailAddress;
    }

    public void setPersonalEmailAddress(String personalEmailAddress) {
        PersonalEmailAddress = personalEmailAddress;
    }

    public int getClientAccountId() {
        return ClientAccountId;
    }

    public void setClientAccountId(int clientAccountId) {
        ClientAccountId = clientAccountId;
    }

    public String getClientAccountCurrency() {
        return ClientAccountCurrency;
    }

    public void setClientAccountCurrency(String clientAccountCurrency) {
        ClientAccountCurrency = clientAccountCurrency;
    }

    public ApiTradingAccountDTO[] getTradingAccounts() {
        return TradingAccounts;
    }

    public void setTradingAccounts(ApiTradingAccountDTO[] tradingAccounts) {
        TradingAccounts = tradingAccounts;
    }

    public int getCultureId() {
        return CultureId;
    }

    public void setCultureId(int cultureId) {
        CultureId = cultureId;
    }

    public AccountInformationResponseDTO[] getLinkedClientAccounts() {
        return LinkedClientAccounts;
    }

    public void setLinkedClientAccounts(AccountInformationResponseDTO[] linkedClientAccounts) {
        LinkedClientAccounts = linkedClientAccounts;
    }

    public boolean isNfaEnabledClient() {
        return IsNfaEnabledClient;
    }

    public boolean isDMAClient() {
        return IsDMAClient;
    }

    public float getDaysUntilExpiryForDemo() {
        return DaysUntilExpiryForDemo;
    }

    public void setDaysUntilExpiryForDemo(float daysUntilExpiryForDemo) {
        DaysUntilExpiryForDemo = daysUntilExpiryForDemo;
    }

    public String getLegalPartyUniqueReference() {
        return LegalPartyUniqueReference;
    }

    public void setLegalPartyUniqueReference(String legalPartyUniqueReference) {
        LegalPartyUniqueReference = legalPartyUniqueReference;
    }

    /**
     * Uses a get prefix rather than is, unlike isNfaEnabledClient and isDMAClient; it returns the
     * stored flag unchanged.
     */
    public boolean getIs2FAEnabledAO() {
        return Is2FAEnabledAO;
    }

    public void setIs2FAEnabledAO(boolean is2FAEnabledAO) {
        Is2FAEnabledAO = is2FAEnabledAO;
    }

    public String getAccountOperatorId() {
        return AccountOperatorId;
    }

    public void setAccountOperatorId(String accountOperatorId) {
        AccountOperatorId = accountOperatorId;
    }

    public RegulatoryDTO getRegulatory() {
        return Regulatory;
    }

    public void setRegulatory(RegulatoryDTO regulatory) {
        Regulatory = regulatory;
    }

    /**
     * Returns the stored array reference, not a copy, so edits by the caller show through this
     * object.
     */
    public ApiAccountHolderDTO[] getAccountHolders() {
       return AccountHolders;
    }

    public void setAccountHolders(ApiAccountHolderDTO[] accountHolders) {
        this.AccountHolders = accountHolders;
    }

}
