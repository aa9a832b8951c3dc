/*
 * Collects the string constants shared across the package: labels of configuration fields and
 * tables, default values used when building the client registration JSON, request parameter and
 * session attribute names, and file and path suffixes. The actions look configuration up by exact
 * label text. Changing a label here therefore changes which configured field is read.
 */
package com.teltatec.tt.cdr.data.in.pf;

public class Constants {

    /**
     * Bare file name that SimpleFileUtil resolves to a full path; the execute action writes that
     * file and the download action reads it back.
     */
    public static final String FILENAME_DATA_HOLDER_CONFIG_JSON = "data-holder-config.json";

    public static final String DEFAULT_CLIENTAUTH_PRIVATE_KEY_JWT = "private_key_jwt";

    public static final String DEFAULT_CDR_REGISTER_BASEURL = "https://mockregister.data-holder.local";

    /**
     * Default request object body. sharing_duration is in seconds, so 5184000 / 86400 gives 60
     * days. The essential flags mark the claims requested in the id token and userinfo.
     */
    public static final String DEFAULT_CDR_REQUESTOBJECT_TEMPLATE = "{\n" +
            " \"response_type\": \"code id_token\",\n" +
            "  \"scope\": \"openid bank:accounts.basic:read bank:transactions:read\",\n" +
            "  \"claims\": {\n" +
            "    \"sharing_duration\": 5184000,\n" +
            "    \"id_token\": {\n" +
            "      \"acr\": {\n" +
            "        \"values\": [\n" +
            "          \"urn:cds.au:cdr:2\"\n" +
            "        ],\n" +
            "        \"essential\": true\n" +
            "      },\n" +
            "      \"auth_time\": {\n" +
            "        \"essential\": true\n" +
            "      }\n" +
            "    },\n" +
            "    \"userinfo\": {\n" +
            "      \"family_name\": {\n" +
            "        \"essential\": true\n" +
            "      },\n" +
            "      \"given_name\": {\n" +
            "        \"essential\": true\n" +
            "      }\n" +
            "    }\n" +
            "  }\n" +
            "}";

    public static final String DEFAULT_CALLBACK_EXT = "/cdr/data-in/callback";

    /**
     * Preferred key-management and content algorithms for id token encryption; the execute action
     * copies them unchanged into the client configuration JSON.
     */
    public static final String DEFAULT_IDTOKEN_ALG_ALGORITHM = "RSA-OAEP";
    public static final String DEFAULT_IDTOKEN_ENC_ALGORITHM = "A256GCM";

    public static final String RETURNATTR_KEY = "dataholder_arrangement_key";
    public static final String RETURNATTR_DATAHOLDERID = "dataholder_id";
    public static final String RETURNATTR_CONTEXT = "context";
    public static final String RETURNATTR_SOFTWARE_ID = "software_id";

    /**
     * The certificate name is an alias handed to KeyAccessor to fetch the MTLS key pair. The
     * register URL, brand ID and software ID go into the cdr-register-configuration object.
     */
    public static final String CONFIG_CDR_NETWORK_CERTIFICATENAME = "CDR MTLS Network Certificate";
    public static final String CONFIG_CDR_REGISTER_BASEURL = "CDR Register Base URL";
    public static final String CONFIG_CDR_SOFTWARE_BRANDID = "CDR Brand ID";
    public static final String CONFIG_CDR_SOFTWARE_ID = "CDR Software ID";
    public static final String CONFIG_CDR_REQUESTOBJECT_TEMPLATE = "Request Object Template";

    public static final String DEFAULT_KEYSTOREKEY = "changeit";

    /**
     * Table label and the column labels read for each row. Each row becomes one data holder keyed
     * by its Issuer value, and an empty Known Client ID triggers a SCIM lookup.
     */
    public static final String CONFIG_TABLE_DATAHOLDERS = "Data Holder List";
    public static final String CONFIG_DATAHOLDER_ISSUER = "Issuer";
    public static final String CONFIG_DATAHOLDER_CLIENTID = "Known Client ID";


    /**
     * One algorithm used for token endpoint authentication, request object signing and id token
     * signing alike.
     */
    public static final String DEFAULT_SIGNING_ALGORITHM = "PS256";
    public static final String CONFIG_DATARECIPIENT_ISSUER = "Data Recipient Issuer";
    public static final String CONFIG_IGNORESSL = "Ignore SSL Errors";
    /**
     * A checked Bypass box turns software statement validation off, because the action stores the
     * negation of this field.
     */
    public static final String CONFIG_IGNORESSAVALIDATION = "Bypass Local SSA Validation";
    public static final String CONFIG_DATAHOLDER_LOCALBASEURL = "Local Base URL";

    public static final String CONFIG_SCIM_STORAGE_ACCESS_TOKEN_ISSUER = "SCIM Storage Access Token Issuer";
    public static final String CONFIG_SCIM_STORAGE_ACCESS_TOKEN_SCOPE = "SCIM Storage Access Token Admin Scope";

    /**
     * Endpoint values are appended directly to the SCIM base URL with no separator, so the base
     * URL has to end in a slash, as the default base does.
     */
    public static final String CONFIG_SCIM_STORAGE_TOKEN_ENDPOINT = "SCIMv2 Token Endpoint";
    public static final String DEFAULT_SCIM_TOKEN_ENDPOINT = "adr-token";
    public static final String CONFIG_SCIM_STORAGE_TOKEN_SCHEMA = "SCIMv2 Token Schema";
    public static final String DEFAULT_SCIM_TOKEN_SCHEMA = "urn:teltatec:adr:token:instance";

    public static final String CONFIG_SCIM_STORAGE_SOFTWARE_ENDPOINT = "SCIMv2 Software Endpoint";
    public static final String DEFAULT_SCIM_SOFTWARE_ENDPOINT = "adr-software";
    public static final String CONFIG_SCIM_STORAGE_SOFTWARE_SCHEMA = "SCIMv2 Software Schema";
    public static final String DEFAULT_SCIM_SOFTWARE_SCHEMA = "urn:teltatec:adr:software";

    public static final String CONFIG_SCIM_STORAGE_DATAHOLDER_ENDPOINT = "SCIMv2 DataHolder Endpoint";
    public static final String DEFAULT_SCIM_DATAHOLDER_ENDPOINT = "adr-dataholder";
    public static final String CONFIG_SCIM_STORAGE_DATAHOLDER_SCHEMA = "SCIMv2 DataHolder Schema";
    public static final String DEFAULT_SCIM_DATAHOLDER_SCHEMA = "urn:teltatec:adr:dataholder";


    public static final String DEFAULT_SCIM_SCOPE = "consent_admin";

    public static final String PARAM_REQUESTED_DATA_HOLDER = "data-holder";
    public static final String PARAM_REQUESTED_CONTEXT = "cdr-ctx";


    public static final String PARAM_SELECTED_DATAHOLDER = "selected_dataholder";


    public static final String SESSION_CDR_DATAIN_NONCE = "CDR_DATAIN_NONCE";
    public static final String SESSION_PKCE_CODEVERIFIER = "PKCE_CODEVERIFIER";
    public static final String SESSION_SELECTED_DATAHOLDER = "SELECTED_DATAHOLDER";


    public static final String CONFIG_SCIM_STORAGE_BASEURL = "SCIMv2 Base URL";
    public static final String DEFAULT_SCIM_BASEURL = "https://pingdirectory/scim/v2/";

    public static final String EXT_WELL_KNOWN = "/.well-known/openid-configuration";

    public static final String CONFIG_REFRESHDATAHOLDER_SECONDS = "Data Holder List Refresh Seconds";
    public static final String DEFAULT_REFRESHSECONDS = "60";


}
