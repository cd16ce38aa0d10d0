/*
 * Supplies temporary object-storage credentials for the Hadoop user this provider resolves, and
 * caches the key until it nears expiry. The constructor reads configuration and ECS metadata once,
 * and getSecurityKey then picks one of two paths. With a non-blank dlcatalog.password, it signs in
 * to IAM with user name and password and uses that token to assume an agency. Otherwise it fetches
 * the instance's own key from the ECS provider, with retries, and signs the assume-role call with
 * that key. If the IAM fields are missing, or the assume-role call returns null, the ECS key
 * itself is returned.
 */
package com.huawei.dlcatalog.credential.services.internal;

import com.huawei.dlcatalog.exception.DlCatalogException;
import com.huawei.dlcatalog.util.DatacraftCipherUtil;
import com.huawei.mrs.AgencyMappingLoader;
import com.huawei.mrs.ECSMetaHolder;
import com.huawei.mrs.EcsMeta;
import com.huawei.mrs.IassHttpClient;
import com.obs.services.EcsObsCredentialsProvider;
import com.obs.services.IObsCredentialsProvider;
import com.obs.services.internal.security.LimitedTimeSecurityKey;
import com.obs.services.internal.security.SecurityKey;
import com.obs.services.internal.security.SecurityKeyBean;
import com.obs.services.model.ISecurityKey;

import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDLCatalogCredentialsProvider implements IObsCredentialsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDLCatalogCredentialsProvider.class);
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final String MAPPING_KEY_NAME = "fs.obs.auth.agency-mapping.localpath";
    /**
     * The key of the configuration to get max obtain ak sk retry times.
     */
    private static final String OBTAIN_KEY_MAX_RETRY = "mrs.provider.key.max.retry";
    private static final int DEFAULT_OBTAIN_KEY_MAX_RETRY = 3;
    /**
     * Static, so every instance of this provider shares one ECS credentials source.
     */
    private static EcsObsCredentialsProvider ecsObsCredentialsProvider = new EcsObsCredentialsProvider();
    /**
     * Read in the constructor and again on each key fetch, for the user, password, agency and
     * domain settings.
     */
    private Configuration conf;
    /**
     * Fixed once by the constructor and used as the cache key, so each instance's map holds at
     * most one entry.
     */
    private UserGroupInformation userInfo;

    /**
     * These four stay null when ECS metadata is absent, and isAnyParameterNull then makes the ECS
     * path return the unassumed key.
     */
    private String iamDomainUrl;
    /**
     * Built from the scheme, host and optional port of iamDomainUrl; stays null if PATTERN finds
     * no match.
     */
    private String iamAuthTokenUrl;
    private String userDomainName;
    private String userDomainId;
    private String clusterAgencyName;
    /**
     * An empty string, the default, means no mapping file is used and the agency comes from
     * configuration instead.
     */
    private String agencyMappingLocalPath;
    /**
     * Store the ak sk to the map according to the UserGroupInformation
     */
    private Map<UserGroupInformation, ISecurityKey> securityKeyCacheMap = new ConcurrentHashMap<>();

    /**
     * Total number of ECS fetch attempts, counting the first one.
     */
    private int securityKeyMaxRetry;

    /**
     * Matches only the scheme, host and optional port, so any path in the IAM URL is discarded.
     */
    private static final Pattern PATTERN =  Pattern.compile("(https?)://[-A-Za-z0-9.]+(:[0-9]+)?");

    public UserDLCatalogCredentialsProvider() {
        this(null,new Configuration());
    }

    public UserDLCatalogCredentialsProvider(Configuration conf) {
        this(null,conf);
    }

    /**
     * The uri argument is not read. Failures to initialise the HTTP clients are only logged, so
     * construction still succeeds, but later IAM calls depend on those clients.
     */
    public UserDLCatalogCredentialsProvider(URI uri, Configuration conf) {
        this.conf = conf;
        this.agencyMappingLocalPath = conf.get(MAPPING_KEY_NAME, "");
        // Resolving the user can throw DlCatalogException, which aborts construction before any
        // client is set up.
        this.userInfo = getRealUser();
        try {
            IassHttpClient.init(true);
            IamSdkClient.init(true);
        } catch (Exception e) {
            LOGGER.error("IassHttpClient init failed, cannot get provider.", e);
        }

        EcsMeta metadata = ECSMetaHolder.getInstance().getMetadata();
        if(metadata != null) {
            iamDomainUrl = metadata.getIamUrl();
            userDomainName = metadata.getUserDomainName();
            userDomainId = metadata.getUserDomainId();
            clusterAgencyName = metadata.getAgencyName();

            // With a metadata URL that has a path, find keeps only the scheme, host and port and
            // then appends /v3/auth/tokens.
            Matcher matcher = PATTERN.matcher(iamDomainUrl);
            if(!matcher.find()){
                LOGGER.error("Iam domain url is find failed!" + iamDomainUrl +  userDomainName);
            } else {
                iamAuthTokenUrl = matcher.group(0) + "/v3/auth/tokens";
            }
        }else {
            LOGGER.warn("Get ecs meta is null, will disable assume role.");
        }

        // A configured value of 0 or 1 makes the first ECS failure fatal.
        this.securityKeyMaxRetry = conf.getInt(OBTAIN_KEY_MAX_RETRY, DEFAULT_OBTAIN_KEY_MAX_RETRY);
    }


    /**
     * @param securityKey : not used for now.
     */
    @Override
    public void setSecurityKey(ISecurityKey securityKey) {
        throw new UnsupportedOperationException(
                "EnvironmentVariableObsCredentialsProvider class does not support this method");
    }

    /*
     * 获取临时授权用的SecurityKey信息, 根据SecurityKey里的失效时间实现缓存更新
     */
    @Override
    public ISecurityKey getSecurityKey() {
        // A missing entry is null, which fails the instanceof test and forces a fresh fetch.
        ISecurityKey securityKeyCache = securityKeyCacheMap.get(userInfo);
        // the key is available
        if (securityKeyCache instanceof LimitedTimeSecurityKey
                && !((LimitedTimeSecurityKey)securityKeyCache).aboutToExpire()
                && !((LimitedTimeSecurityKey)securityKeyCache).willSoonExpire()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("SecurityKey cache is not expire, return securityKey from cache, expire date"
                        + ((LimitedTimeSecurityKey) securityKeyCache).getExpiryDate());
            }
            return securityKeyCache;
        } else {
            LimitedTimeSecurityKey securityKey;
            // A non-blank password selects the user sign-in path; otherwise the ECS instance key
            // is used.
            if(StringUtils.isNotBlank(conf.get("dlcatalog.password"))){
                securityKey = getNewSecurityKeyByUser();
            } else {
                securityKey = getNewSecurityKey();
            }
            LOGGER.info("Get security key expired at: " + securityKey.getExpiryDate());
            // Two threads that miss the cache together each fetch a key, and the later put
            // replaces the earlier one.
            securityKeyCacheMap.put(userInfo, securityKey);
            return securityKey;
        }
    }


    /**
     * get security key by user
     */
    public LimitedTimeSecurityKey getNewSecurityKeyByUser() {
        LOGGER.info("get security key by getNewSecurityKeyByUser.");

        String user = conf.get("dlcatalog.user", "dlcatalog");
        // The stored value is passed through DatacraftCipherUtil before use, so the configuration
        // is expected to hold it in encrypted form.
        String password = conf.get("dlcatalog.password", "password");
        String pwd = DatacraftCipherUtil.decrypt2String(password);

        // The configured domain is written into the shared field, so it also serves later calls
        // and the ECS path.
        if(StringUtils.isBlank(userDomainName)){
            userDomainName=conf.get("metastore.dlcatalog.domainid");
        }

        String userBody = buildUserBody(user,pwd,userDomainName);

        RequestBody body = RequestBody.create(JSON, userBody);
        IamSdkClient iamSdkClient = new IamSdkClient();

        String authToken = iamSdkClient.getTokenFromIam(iamAuthTokenUrl, body);


        String agencyName;
        // As in getAgencyName, DLCATALOG_DEFAULT_AGENCY is the last fallback.
        if (agencyMappingLocalPath.isEmpty()) {
            agencyName = conf.get("dlcatalog.assumeRole");
        } else {
            agencyName = AgencyMappingLoader.matchMappingAgent(userInfo, this.agencyMappingLocalPath);
            if (StringUtils.isBlank(agencyName)) {
                agencyName = conf.get("dlcatalog.assumeRole");
            }
        }
        // The result is never blank: if the mapping and configuration both give nothing, the fixed
        // default agency is used.
        if (StringUtils.isBlank(agencyName)) {
            agencyName = "DLCATALOG_DEFAULT_AGENCY";
        }

        LOGGER.info("Get new security key of User: " + userInfo + " Assume agency Name is: " + agencyName);
        // build the get ak sk request body
        String buildAssumeBody = buildAssumeRoleBody(userDomainName,agencyName);
        LOGGER.info("get Assume Body is {}", buildAssumeBody);
        RequestBody assumebody = RequestBody.create(JSON, buildAssumeBody);

        return iamSdkClient.getKeyFromIam(iamAuthTokenUrl, assumebody, authToken);
    }


    /**
     * get security key from ecs
     */
    private LimitedTimeSecurityKey getNewSecurityKey() {
        LOGGER.info("get security key by getNewSecurityKey.");
        int tries = 1;
        boolean isSuccess = false;
        LimitedTimeSecurityKey defaultAgencySecurityKey = null;

        // With the default of 3, attempts 1 and 2 log a warning and step tries, and a third
        // failure rethrows the exception.
        do {
            try {
                defaultAgencySecurityKey = (LimitedTimeSecurityKey) ecsObsCredentialsProvider.getSecurityKey();
                isSuccess = true;
            } catch (Exception e) {
                if (tries >= securityKeyMaxRetry) {
                    LOGGER.error("Failed to get security key, exceed max retry time " + securityKeyMaxRetry, e);
                    throw e;
                }

                LOGGER.warn("Failed to get security key with exception, tries = " + tries++ + "", e);
            }
        } while (!isSuccess);

        String agencyName = getAgencyName();
        LOGGER.info("Get new security key of User: " + userInfo + " Assume agency Name is: " + agencyName);

        // Returning here hands callers the instance's own credentials rather than the assumed
        // agency's.
        if (isAnyParameterNull()) {
            LOGGER.error("Iam domain url is empty or user domain name is empty: " + iamDomainUrl +  userDomainName);
            return defaultAgencySecurityKey;
        }

        // build the getSecurityKey request body
        String requestBody = buildAssumeRoleBody(userDomainName,agencyName);

        RequestBody body = RequestBody.create(JSON, requestBody);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("request body string format: " + requestBody +
                    " request body json format: " + body);

            LOGGER.debug("request param user domain id: " + userDomainId);
        }

        // The ECS key's token, access key and secret key authorise the request to assume the
        // agency in the user's domain.
        SecurityKey assumeToken = new IamSdkClient().getIamAssumeRoleToken(iamAuthTokenUrl,
                defaultAgencySecurityKey.getSecurityToken(),
                defaultAgencySecurityKey.getAccessKey(),
                defaultAgencySecurityKey.getSecretKey(),
                requestBody,
                userDomainId);

        if (assumeToken == null) {
            LOGGER.warn("Invalid securityKey");
            return defaultAgencySecurityKey;
        }

        Date expiryDate = new Date();
        SecurityKeyBean bean = assumeToken.getBean();
        try {
            // The expiry is read as UTC with millisecond precision, and this date decides when
            // getSecurityKey next refreshes.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strDate = bean.getExpiresDate();
            // drop the last four characters of the expiry date before parsing
            expiryDate = df.parse(strDate.substring(0, strDate.length() - 4));
        } catch (ParseException e) {
            // Only ParseException is turned into IllegalArgumentException; the message carries the
            // parse error text.
            throw new IllegalArgumentException("Date parse failed :" + e.getMessage());
        }
        return new LimitedTimeSecurityKey(bean.getAccessKey(),
                bean.getSecretKey(),
                bean.getSecurityToken(), expiryDate);

    }

    /**
     * Resolution order: the mapping file's match for userInfo when a path is set, then
     * dlcatalog.assumeRole, then the fixed default, so the result is never blank.
     */
    private String getAgencyName() {
        String agencyName;
        if (agencyMappingLocalPath.isEmpty()) {
            if (StringUtils.isNotBlank(conf.get("dlcatalog.assumeRole"))) {
                agencyName = conf.get("dlcatalog.assumeRole");
            } else {
                agencyName = "DLCATALOG_DEFAULT_AGENCY";
            }
        } else {
            agencyName = AgencyMappingLoader.matchMappingAgent(userInfo, agencyMappingLocalPath);
        }

        if (StringUtils.isBlank(agencyName)) {
            if (StringUtils.isNotBlank(conf.get("dlcatalog.assumeRole"))) {
                agencyName = conf.get("dlcatalog.assumeRole");
            } else {
                agencyName = "DLCATALOG_DEFAULT_AGENCY";
            }
        }

        return agencyName;
    }

    /**
     * True if any of the IAM URL, domain id or domain name is null or empty.
     */
    private boolean isAnyParameterNull() {
        return null == iamDomainUrl
                || null == userDomainId
                || null == userDomainName
                || iamDomainUrl.isEmpty()
                || userDomainId.isEmpty()
                || userDomainName.isEmpty();
    }

    /**
     * escapeJava escapes quotes and backslashes, so the user name, password and domain stay inside
     * their JSON string values.
     */
    String buildUserBody(String user,String password,String userDomainName){
        return "{" +
                "    \"auth\": {" +
                "        \"identity\": {" +
                "            \"methods\": [" +
                "                \"password\"" +
                "            ]," +
                "            \"password\": {" +
                "                \"user\": {" +
                "                    \"name\": \"" + StringEscapeUtils.escapeJava(user) +"\"," +
                "                    \"password\": \"" + StringEscapeUtils.escapeJava(password) +"\"," +
                "                    \"domain\": {" +
                "                        \"name\": \"" + StringEscapeUtils.escapeJava(userDomainName) +"\"" +
                "                    }" +
                "                }" +
                "            }" +
                "        }" +
                "    }" +
                "}";
    }


    /**
     * Asks for credentials that last 21600 seconds, or six hours. The domain and agency are
     * inserted without escaping.
     */
    static String buildAssumeRoleBody(String domainName,String agencyName){
        return "{'auth': " +
                "{'identity': { 'methods': ['assume_role']," +
                "'assume_role': " +
                "{'domain_name': '" + domainName + "'," +
                "'agency_name': '" + agencyName + "'," +
                "'duration-seconds': '21600'}}}}";
    }

    /**
     * Prefers the real user behind a proxied login user. Otherwise it defers to getUGI, and wraps
     * login or I/O failures in DlCatalogException.
     */
    private UserGroupInformation getRealUser(){
        try {
            if (UserGroupInformation.getLoginUser() != null && UserGroupInformation.getLoginUser().getRealUser() != null){
                return UserGroupInformation.getLoginUser().getRealUser();
            }else{
                return getUGI();
            }
        } catch (LoginException | IOException e) {
            LOGGER.error("get userInfo from ugi failed!", e);
            throw new DlCatalogException("get userInfo from ugi failed!", e);
        }
    }

    /**
     * A non-empty HADOOP_USER_NAME yields a proxy user for that name on top of the login user;
     * otherwise the current user is returned.
     */
    public static UserGroupInformation getUGI() throws LoginException, IOException {
        String doAs = System.getenv("HADOOP_USER_NAME");
        if (doAs != null && doAs.length() > 0) {
            return UserGroupInformation.createProxyUser(doAs, UserGroupInformation.getLoginUser());
        } else {
            return UserGroupInformation.getCurrentUser();
        }
    }

}
