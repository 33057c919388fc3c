/*
 * Checks whether an X.509 certificate is revoked by asking OCSP responders. URLs come from the
 * certificate's AIA extension, from configured responders, or from both. For each URL a responder
 * configuration is chosen and a request is built. A cached answer is used if it is still valid;
 * otherwise the request is POSTed over HTTP, and the response is checked for signer authority,
 * signature, nonce and time window. check maps the status to a RevocationResult, while
 * fetchOcspResponse returns the raw response bytes. Every failing step writes failureReason, so
 * the message reported is that of the last failure.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CacheInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class OcspResponderRevocationChecker
  implements RevocationChecker
{
  /**
   * Size of each read from the HTTP response stream.
   */
  private static final int BUFFER_SIZE = 1000;
  private static final String CONTENT_LENGTH_HEADER = "Content-length";
  private static final String OCSP_REQUEST_MIME_TYPE = "application/ocsp-request";
  private static final String CONTENT_TYPE_HEADER = "Content-type";
  private final PKIXParameters pkixParameters;
  private final List<OCSPResponderConfig> responderConfigs;
  /**
   * When set, the AIA extension is ignored and only configured responder URLs are used.
   */
  private final boolean overrideAia;
  /**
   * When set, configured responder URLs are added after the AIA URLs.
   */
  private final boolean supplementAia;
  /**
   * Written by whichever step last failed and never cleared by check or fetchOcspResponse. It is
   * read through getFailureReason.
   */
  private String failureReason;
  private final FipsContext providerContext;
  private final List<DeviceType> trustedCertificates;
  private final OcspLogger logger = new OcspLogger();
  /**
   * Keyed by the encoded request bytes and holding encoded responses. It is null when no
   * parameters were given.
   */
  private final CacheInterface responseCache;
  
  /**
   * With no parameters there are no configurations, no cache and both flags are false, so only AIA
   * URLs are consulted.
   */
  public OcspResponderRevocationChecker(FipsContext providerContext, List<DeviceType> trustedCertificatesv)
  {
    this(providerContext, trustedCertificatesv, null, null, false, false);
  }
  
  public OcspResponderRevocationChecker(FipsContext providerContext, List<DeviceType> trustedCertificatesv, OCSPWithRespondersParameters parameters)
  {
    this(providerContext, trustedCertificatesv, null, parameters);
  }
  
  OcspResponderRevocationChecker(FipsContext providerContext, List<DeviceType> trustedCertificatesv, PKIXParameters pkixParameters, OCSPWithRespondersParameters parameters)
  {
    // parameters must be non-null here, because both flags are read from it.
    this(providerContext, trustedCertificatesv, pkixParameters, parameters, parameters.isOverrideAIAEnabled(), parameters.isSupplementAIAEnabled());
  }
  
  private OcspResponderRevocationChecker(FipsContext providerContext, List<DeviceType> trustedCertificates, PKIXParameters pkixParameters, OCSPWithRespondersParameters parameters, boolean overrideAia, boolean supplementAia)
  {
    this.providerContext = providerContext;
    this.trustedCertificates = trustedCertificates;
    this.pkixParameters = pkixParameters;
    this.overrideAia = overrideAia;
    this.supplementAia = supplementAia;
    if (parameters != null)
    {
      this.responderConfigs = parameters.getResponderConfigurations();
      this.responseCache = parameters.getCache();
    }
    else
    {
      this.responderConfigs = null;
      this.responseCache = null;
    }
  }
  
  @Override
  public RevocationResult check(X509Certificate certificate, ValidationParameters params, Date currentDate)
    throws InvalidAlgorithmParameterException
  {
    // Returns 0 for good, 1 for revoked and 2 when the status is unknown or could not be found.
    // The first URL that yields a usable status ends the search.
    Set<String> responderUrls = getResponderUrls(certificate);
    // If either flag is set, an empty URL set is not rejected here. The loop then does nothing and
    // the default failure reason below is used.
    if ((!this.overrideAia) && (!this.supplementAia) && (responderUrls.isEmpty())) {
      return new RevocationResult(2, "No OCSP responders are configured.", AlgorithmId.AIA_EXTENSION);
    }
    // A working copy is needed because selectResponderConfig removes URL-matched entries from the
    // list. Each such entry serves at most one URL per call, and the field itself stays unchanged.
    List<OCSPResponderConfig> configs = new ArrayList();
    if (this.responderConfigs != null) {
      configs.addAll(this.responderConfigs);
    }
    for (String responderUrl : responderUrls)
    {
      OCSPResponderConfig config = selectResponderConfig(responderUrl, params, configs);
      OcspRequestBuilder request = new OcspRequestBuilder(this.providerContext, this.trustedCertificates, certificate, params.getPublicKey(), config);
      // A non-null result is only a validated cached answer of good or revoked. Anything else goes
      // to the network.
      OcspResponse.SingleResponse singleResponse = fetchStatus(request, config, params, currentDate);
      if (singleResponse == null)
      {
        // On a failed post or a rejected response, failureReason already holds the cause and the
        // next URL is tried.
        byte[] encodedResponse = postOcspRequest(request, responderUrl, config.getOCSPProxy());
        if (encodedResponse == null) {
          continue;
        }
        OcspResponse response = new OcspResponse(this.providerContext, this.trustedCertificates, encodedResponse);
        if (!validateResponse(request, response, config, params, currentDate)) {
          continue;
        }
        // validateResponse has already confirmed that this single response exists.
        singleResponse = response.getSingleResponseByHash(request.getEncodedRequest());
        cacheResponse(singleResponse, request, encodedResponse);
      }
      // A status other than 0, 1 or 2 matches no case, so the next URL is tried.
      switch (singleResponse.getStatus())
      {
      case 0: 
        return new RevocationResult(0, null, AlgorithmId.AIA_EXTENSION);
      case 1: 
        return new RevocationResult(1, "Certificate revoked on " + singleResponse.getRevocationTime() + " for reason: " + ReasonNames.getReasons().get(singleResponse.getRevocationReason()), AlgorithmId.AIA_EXTENSION);
      case 2: 
        // Unlike a transport or validation failure, an unknown status stops the search at once.
        this.failureReason = "OCSP responded with CertStatus unknown.";
        return new RevocationResult(2, "OCSP responded with CertStatus unknown.", AlgorithmId.AIA_EXTENSION);
      }
    }
    // This default applies when no step recorded a reason, for example when the URL set was empty.
    if (this.failureReason == null) {
      this.failureReason = "No valid OCSP Responder URLs specified.";
    }
    return new RevocationResult(2, "Could not determine revocation status: " + this.failureReason, AlgorithmId.AIA_EXTENSION);
  }
  
  /**
   * Returns the encoded response from the first URL that produces bytes, or null. Cached responses
   * are returned without being validated again, and network responses are not validated here. Any
   * exception ends the whole loop and its message becomes failureReason.
   */
  public byte[] fetchOcspResponse(X509Certificate certificate, ValidationParameters parameters, byte[] nonce)
  {
    Set<String> urls = getResponderUrls(certificate);
    if (urls.isEmpty())
    {
      this.failureReason = "Failed to get OCSP response. No URL was specified.";
      return null;
    }
    List<OCSPResponderConfig> configs = new ArrayList();
    if (this.responderConfigs != null) {
      configs.addAll(this.responderConfigs);
    }
    try
    {
      for (String serviceUrl : urls)
      {
        OCSPResponderConfig config = selectResponderConfig(serviceUrl, parameters, configs);
        OcspRequestBuilder request = new OcspRequestBuilder(this.providerContext, this.trustedCertificates, certificate, parameters.getPublicKey(), config, nonce);
        byte[] response = getCachedResponse(request);
        if (response == null)
        {
          response = postOcspRequest(request, serviceUrl, config.getOCSPProxy());
          // Only responses to requests without a nonce are offered to the cache, and cacheResponse
          // filters them further.
          if ((response != null) && (request.getNonce() == null))
          {
            OcspResponse ocspResponse = new OcspResponse(this.providerContext, this.trustedCertificates, response);
            OcspResponse.SingleResponse singleResponse = ocspResponse.getSingleResponseByHash(request.getEncodedRequest());
            cacheResponse(singleResponse, request, response);
          }
        }
        if (response != null) {
          return response;
        }
      }
    }
    catch (Exception e)
    {
      this.failureReason = e.getMessage();
    }
    if (OcspLogger.isEnabled()) {
      this.logger.log("Failed to get OCSP response. " + this.failureReason);
    }
    return null;
  }
  
  /**
   * The LinkedHashSet drops duplicate URLs and keeps AIA URLs ahead of configured ones.
   */
  private Set<String> getResponderUrls(X509Certificate certificate)
  {
    Set<String> urls = new LinkedHashSet();
    ASN1Node extensionNode;
    int extensionSize;
    if (!this.overrideAia)
    {
      extensionNode = ExtensionUtil.getExtension(certificate, AlgorithmId.AIA_EXTENSION);
      extensionSize = extensionNode == null ? 0 : extensionNode.size();
      for (int i = 0; i < extensionSize; i++)
      {
        ASN1Node accessDescription = extensionNode.get(i);
        // Only access descriptions whose method is OCSP contribute a URL. Other access methods are
        // skipped.
        if (accessDescription.get(0).equals(AlgorithmId.OCSP_ACCESS_METHOD.getOid()))
        {
          String url = (String)new AsnStringValue(accessDescription.get(1)).getString();
          urls.add(url);
        }
      }
    }
    if ((this.supplementAia) || (this.overrideAia)) {
      for (OCSPResponderConfig config : this.responderConfigs)
      {
        String url = config.getOCSPResponderURL();
        if (url != null) {
          urls.add(url);
        }
      }
    }
    return urls;
  }
  
  /**
   * The cached response is validated again against currentDate, so an entry whose time window has
   * passed is ignored. A cached unknown status is not returned.
   */
  private OcspResponse.SingleResponse fetchStatus(OcspRequestBuilder request, OCSPResponderConfig config, ValidationParameters validationParams, Date currentDate)
  {
    byte[] cachedResponse = getCachedResponse(request);
    if (cachedResponse == null) {
      return null;
    }
    OcspResponse response = new OcspResponse(this.providerContext, this.trustedCertificates, cachedResponse);
    if (!validateResponse(request, response, config, validationParams, currentDate)) {
      return null;
    }
    OcspResponse.SingleResponse singleResponse = response.getSingleResponseByHash(request.getEncodedRequest());
    switch (singleResponse.getStatus())
    {
    case 0: 
    case 1: 
      if (OcspLogger.isEnabled()) {
        this.logger.log("OCSP response found in OCSP cache.");
      }
      return singleResponse;
    }
    return null;
  }
  
  private byte[] getCachedResponse(OcspRequestBuilder request)
  {
    return this.responseCache == null ? null : this.responseCache.getItem(request.getEncodedRequest());
  }
  
  private void cacheResponse(OcspResponse.SingleResponse singleResponse, OcspRequestBuilder request, byte[] encodedResponse)
  {
    // Only good (0) and revoked (1) answers that carry a nextUpdate are cached.
    if ((this.responseCache == null) || (singleResponse == null) || (singleResponse.getNextUpdate() == null) || ((singleResponse.getStatus() != 0) && (singleResponse.getStatus() != 1))) {
      return;
    }
    if (OcspLogger.isEnabled()) {
      this.logger.log("Adding OCSP response to OCSP Cache.");
    }
    // Entry lifetime in milliseconds: a nextUpdate one hour ahead gives 3,600,000. It is negative
    // if nextUpdate has already passed.
    long lifetime = singleResponse.getNextUpdate().getTime() - System.currentTimeMillis();
    this.responseCache.updateItem(request.getEncodedRequest(), encodedResponse, lifetime);
  }
  
  /**
   * The signer's key comes from one of three sources, tried in order: the configured trusted
   * responder certificate, the certificate's issuer itself when matchesResponder accepts it, or a
   * delegated responder certificate. A delegated certificate must be issued by the same issuer,
   * carry the OCSP-signing extended key usage and chain to the trust anchor. Then the signature,
   * nonce, presence of the single response and the time window are checked.
   */
  private boolean validateResponse(OcspRequestBuilder request, OcspResponse response, OCSPResponderConfig config, ValidationParameters params, Date currentDate)
  {
    if (!response.isValid())
    {
      this.failureReason = response.getErrorMessage();
      return false;
    }
    PublicKey publicKey = null;
    // A configured responder certificate is trusted as given, and no path is built for it.
    X509Certificate trustedResponderCert = config.getTrustedResponderCert();
    if (trustedResponderCert != null)
    {
      if (!response.isResponderCertificate(trustedResponderCert))
      {
        this.failureReason = "ResponderID in response did not match responder certificate.";
        return false;
      }
      publicKey = trustedResponderCert.getPublicKey();
    }
    else if (response.matchesResponder(params))
    {
      publicKey = params.getPublicKey();
    }
    else
    {
      X509Certificate responderCert = findResponderCertificate(response);
      if (responderCert == null)
      {
        this.failureReason = "No responder certificate available to verify OCSP response.";
        return false;
      }
      if (!responderCert.getIssuerX500Principal().equals(params.getIssuerPrincipal()))
      {
        this.failureReason = "Responder was not authorized for signing OCSP responses.";
        return false;
      }
      List<String> extendedKeyUsage = null;
      try
      {
        extendedKeyUsage = responderCert.getExtendedKeyUsage();
      }
      catch (CertificateParsingException e)
      {
        // A parse failure leaves the list null, so the check below rejects the certificate.
        this.failureReason = ("Certificate contained invalid extension: " + e.getMessage());
      }
      if ((extendedKeyUsage == null) || (!extendedKeyUsage.contains(AlgorithmId.OCSP_SIGNING_EKU.toString())))
      {
        this.failureReason = "Responder was not authorized for signing OCSP responses.";
        return false;
      }
      // If the responder certificate carries the OCSP no-check extension, its own revocation is
      // not checked. Otherwise the configuration decides.
      boolean noCheck = ExtensionUtil.getExtension(responderCert, AlgorithmId.OCSP_NOCHECK) != null;
      boolean checkResponderRevocationStatus = (!noCheck) && (config.isResponderRevocationCheckingEnabled());
      if (!validateDelegatedCertificate(responderCert, params, checkResponderRevocationStatus)) {
        return false;
      }
      publicKey = responderCert.getPublicKey();
    }
    if (!response.verifySignature(publicKey)) {
      this.failureReason = "Could not verify OCSP response.";
      return false;
    }
    // verifyNonce is given the request's nonce, which may be null.
    if (!response.verifyNonce(request.getNonce()))
    {
      this.failureReason = "Incorrect nonce returned in response.";
      return false;
    }
    OcspResponse.SingleResponse singleResponse = response.getSingleResponseByHash(request.getEncodedRequest());
    if (singleResponse == null)
    {
      this.failureReason = "OCSP Response did not contain the status for the certificate.";
      return false;
    }
    // Tolerance is in seconds. With thisUpdate at 12:00:30, a tolerance of 60 s and a current time
    // of 12:00:00, the shifted time is 11:59:30, which is not after 12:00:00, so the response
    // passes.
    if (new Date(singleResponse.getThisUpdate().getTime() - config.getTimeTolerance() * 1000).after(currentDate))
    {
      this.failureReason = "Unreliable responder: thisUpdate was later than current time.";
      return false;
    }
    // An absent nextUpdate sets no upper bound. If nextUpdate is 11:59:00 with a 60 s tolerance,
    // the shifted time is 12:00:00, which is not before a current time of 12:00:00, so the
    // response passes.
    if ((singleResponse.getNextUpdate() != null) && (new Date(singleResponse.getNextUpdate().getTime() + config.getTimeTolerance() * 1000).before(currentDate)))
    {
      this.failureReason = "Unreliable responder: nextUpdate was earlier than current time.";
      return false;
    }
    return true;
  }
  
  /**
   * Certificates carried in the response are searched first and the first match is taken. Only
   * then are the configured stores tried.
   */
  private X509Certificate findResponderCertificate(OcspResponse response)
  {
    X509Certificate responderCert = null;
    for (X509Certificate certificate : response.getCertificates()) {
      if (response.isResponderCertificate(certificate))
      {
        responderCert = certificate;
        break;
      }
    }
    if (responderCert == null) {
      responderCert = findCertificateInStores(response);
    }
    return responderCert;
  }
  
  private X509Certificate findCertificateInStores(OcspResponse response)
  {
    // pkixParameters is set only by the package-private constructor, so the other constructors
    // never search stores.
    if (this.pkixParameters == null) {
      return null;
    }
    X500Principal responderName = response.getResponderName();
    List<CertStore> stores = this.pkixParameters.getCertStores();
    if (responderName != null)
    {
      // Trust anchors are tried before the stores, and an anchor is returned only if the response
      // names it as its responder.
      Set<TrustAnchor> trustAnchors = this.pkixParameters.getTrustAnchors();
      for (TrustAnchor trustAnchor : trustAnchors)
      {
        X509Certificate trustedCertificate = trustAnchor.getTrustedCert();
        if ((trustedCertificate != null) && (response.isResponderCertificate(trustedCertificate))) {
          return trustedCertificate;
        }
      }
      X509CertSelector selector = new X509CertSelector();
      try
      {
        selector.setSubject(responderName.getEncoded());
      }
      catch (IOException e)
      {
        return null;
      }
      for (CertStore store : stores) {
        try
        {
          // The first certificate whose subject matches the responder name is returned without a
          // further isResponderCertificate check. A store that throws is skipped.
          Collection<? extends Certificate> storeCertificates = store.getCertificates(selector);
          if (!storeCertificates.isEmpty()) {
            return (X509Certificate)storeCertificates.iterator().next();
          }
        }
        catch (CertStoreException e) {}
      }
    }
    else
    {
      // No responder name: the responder is identified by key, so every stored certificate is checked
      for (CertStore store : stores) {
        try
        {
          Collection<? extends Certificate> storeCertificates = store.getCertificates(new X509CertSelector());
          for (Iterator iterator = storeCertificates.iterator(); iterator.hasNext();)
          {
            X509Certificate certificate = (X509Certificate)iterator.next();
            if (response.isResponderCertificate(certificate)) {
              return certificate;
            }
          }
        }
        catch (CertStoreException e) {}
      }
    }
    return null;
  }
  
  /**
   * Builds a path from the responder certificate to the validation's trust anchor. If no anchor
   * certificate is given, an anchor is made from the bare public key. Path building uses the
   * configured stores plus a collection store holding only the responder certificate. Revocation
   * checking follows the flag. Any build failure returns false and records the reason.
   */
  private boolean validateDelegatedCertificate(X509Certificate certificate, ValidationParameters validationParams, boolean revocationChecking)
  {
    try
    {
      X509CertSelector selector = new X509CertSelector();
      selector.setSubject(certificate.getSubjectX500Principal().getEncoded());
      Set<TrustAnchor> trustAnchors = new HashSet();
      if (validationParams.getTrustAnchor() != null) {
        trustAnchors.add(validationParams.getTrustAnchor());
      } else {
        trustAnchors.add(new TrustAnchor(validationParams.getAnchorPublicKey(), null));
      }
      PKIXBuilderParameters pkixBuilderParameters = new PKIXBuilderParameters(trustAnchors, selector);
      CertStore tempStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(new X509Certificate[] { certificate })), com.rsa.jsafe.provider.ProviderFactory.getProvider(this.providerContext, CipherType.INSTANCE));
      pkixBuilderParameters.setCertStores(this.pkixParameters == null ? null : this.pkixParameters.getCertStores());
      pkixBuilderParameters.addCertStore(tempStore);
      pkixBuilderParameters.setRevocationEnabled(revocationChecking);
      pkixBuilderParameters.addCertStore(tempStore);
      OcspPathBuilder pathBuilder = new OcspPathBuilder(this.providerContext, this.trustedCertificates);
      pathBuilder.engineBuild(pkixBuilderParameters);
      return true;
    }
    catch (GeneralSecurityException|IOException e)
    {
      this.failureReason = ("Could not validate delegated responder certificate: " + e.getMessage());
    }
    return false;
  }
  
  // A configuration with a matching URL wins; otherwise URL-less configurations are ranked by how well their
  // trusted responder certificate fits the issuer.
  private OCSPResponderConfig selectResponderConfig(String responderUrl, ValidationParameters validationParams, List<OCSPResponderConfig> responderConfigs)
  {
    // There are four ranks: 0 means the trusted certificate is accepted by matchesCertificate, 1
    // means it has the same issuer, 2 means any trusted certificate and 3 means none. Only the
    // first config of each rank is kept, as a clone given this URL, so shared configurations are
    // never changed. A URL match anywhere in the list is returned at once, ahead of every ranked
    // one.
    OCSPResponderConfig[] selectedConfigs = new OCSPResponderConfig[4];
    for (int i = 0; i < responderConfigs.size(); i++)
    {
      OCSPResponderConfig config = responderConfigs.get(i);
      if (config.getOCSPResponderURL() == null)
      {
        X509Certificate trustedCertificate = config.getTrustedResponderCert();
        if ((trustedCertificate != null) && (validationParams.matchesCertificate(trustedCertificate)) && (selectedConfigs[0] == null))
        {
          selectedConfigs[0] = ((OCSPResponderConfig)config.clone());
          selectedConfigs[0].setResponderURL(responderUrl);
        }
        else if ((trustedCertificate != null) && (trustedCertificate.getIssuerX500Principal().equals(validationParams.getIssuerPrincipal())) && (selectedConfigs[1] == null))
        {
          selectedConfigs[1] = ((OCSPResponderConfig)config.clone());
          selectedConfigs[1].setResponderURL(responderUrl);
        }
        else if ((trustedCertificate != null) && (selectedConfigs[2] == null))
        {
          selectedConfigs[2] = ((OCSPResponderConfig)config.clone());
          selectedConfigs[2].setResponderURL(responderUrl);
        }
        else if ((trustedCertificate == null) && (selectedConfigs[3] == null))
        {
          selectedConfigs[3] = ((OCSPResponderConfig)config.clone());
          selectedConfigs[3].setResponderURL(responderUrl);
        }
      }
      else if (config.getOCSPResponderURL().equals(responderUrl))
      {
        // The matched config is returned itself rather than as a clone. It is removed so that it
        // cannot be chosen again in the same call.
        responderConfigs.remove(config);
        return config;
      }
    }
    for (int i = 0; i < selectedConfigs.length; i++) {
      if (selectedConfigs[i] != null) {
        return selectedConfigs[i];
      }
    }
    // With no usable configuration, a default one is made for this URL alone.
    return new OCSPResponderConfig(responderUrl);
  }
  
  public byte[] postOcspRequest(OcspRequestBuilder request, String responderUrl, String ocspProxy)
  {
    OutputStream outStream = null;
    InputStream inStream = null;
    try
    {
      byte[] requestData = request.encode();
      URL url;
      if (ocspProxy != null)
      {
        // Connect to the proxy and pass the responder URL as the request path
        URL proxyUrl = new URL(ocspProxy);
        // The proxy's protocol, host and port are kept, and the whole responder URL becomes the
        // request path.
        url = new URL(proxyUrl.getProtocol(), proxyUrl.getHost(), proxyUrl.getPort(), responderUrl);
      }
      else
      {
        url = new URL(responderUrl);
      }
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      // A timeout of zero leaves the connection's default in place.
      if (SystemSettings.getConnectTimeout() != 0) {
        connection.setConnectTimeout(SystemSettings.getConnectTimeout());
      }
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty(CONTENT_TYPE_HEADER, OCSP_REQUEST_MIME_TYPE);
      connection.setRequestProperty(CONTENT_LENGTH_HEADER, String.valueOf(requestData.length));
      outStream = connection.getOutputStream();
      outStream.write(requestData);
      outStream.flush();
      outStream.close();
      // Any status other than 200 yields null, with the code recorded as the reason.
      if (connection.getResponseCode() != 200)
      {
        this.failureReason = "HTTP response code was " + connection.getResponseCode();
        return null;
      }
      inStream = connection.getInputStream();
      int contentLength = connection.getContentLength();
      // Read in chunks until the announced length or, if the length is unknown, the end of the stream
      ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
      byte[] chunk = new byte[BUFFER_SIZE];
      int totalBytesRead = 0;
      int count;
      // getContentLength is -1 when the length is unknown, and reading then runs to end of stream.
      // With a length of 2500, the reads request 1000, 1000 and 500 bytes.
      while ((contentLength < 0) || (totalBytesRead < contentLength))
      {
        int toRead = contentLength < 0 ? chunk.length : Math.min(chunk.length, contentLength - totalBytesRead);
        count = inStream.read(chunk, 0, toRead);
        if (count == -1) {
          break;
        }
        responseStream.write(chunk, 0, count);
        totalBytesRead += count;
      }
      // The read buffer is wiped before returning. The collected response bytes are not.
      SecureWipe.INSTANCE.wipe(chunk);
      return responseStream.toByteArray();
    }
    catch (IOException e)
    {
      this.failureReason = e.getMessage();
      return null;
    }
    catch (CertPathValidatorException e)
    {
      this.failureReason = e.getMessage();
      return null;
    }
    finally
    {
      // Both streams are closed in the finally block, and close errors are ignored, so only the
      // outcome of the exchange is reported.
      if (inStream != null) {
        try
        {
          inStream.close();
        }
        catch (IOException e) {}
      }
      if (outStream != null) {
        try
        {
          outStream.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * Null until some step has failed.
   */
  public String getFailureReason()
  {
    return this.failureReason;
  }
}
