package com.garlator.dyrz.config;

/**
 * Fixed values of the SDK.
 */
public class Constants {
    /**
     * The server's certificate (Base64 DER X.509), release build. Generated for this build: an
     * integrator puts the production server's certificate here.
     */
    public static final String server_cert = "MIIDUTCCAjmgAwIBAgIUcJqUqyasjg9HE3/5hvkoenuy9o8wDQYJKoZIhvcNAQELBQAwODEjMCEGA1UEAwwaYXV0aC1zZXJ2ZXItc3RhbmRpbi1zZXJ2ZXIxETAPBgNVBAoMCFN0YW5kLWluMB4XDTI2MTIxNzE0NDI0NFoXDTM2MTIxNDE0NDI0NFowODEjMCEGA1UEAwwaYXV0aC1zZXJ2ZXItc3RhbmRpbi1zZXJ2ZXIxETAPBgNVBAoMCFN0YW5kLWluMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuonk3hldeDk/peLu7Ypr803XbKgn9A3Ij5iGFgyhWz9Fy3rCUSbFMvygEjn+cSu159FWQIfs08T35A/NQy0yDUTknHkmg3o+Cjt7bTQimPfVO5xVidcfoyOQCCH7aWbO3JpCxw7ww91xGCOIvGBEHUoDozR9sZ3S0p82C+RsiomfwlzCRDTepkS289yOOKrj2XiW/7iROagv5X+Y9XkCVTzztFhQL5YKwwDIuvK6nf6/Ax3/cNMOeV9LAwyWkjEEgBARlRL6SIE1hlxEGLE/LHNV5otJWcwuWdvbiSR+RVsNn3yc8I8cQCiPsTisMmcxJBHT1wgg1GF11kpHIeVLDwIDAQABo1MwUTAdBgNVHQ4EFgQUI+wxtq2Ujx3j9tSaOuAaDWRh97cwHwYDVR0jBBgwFoAUI+wxtq2Ujx3j9tSaOuAaDWRh97cwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEADYq6SXYMDeB1u28ev0otE4MByxJnwxz9eDRDSSLqTbRe9axrUw8W5kR3ToSChpXNxLIqoUhAKuWu1j49rYaeh+RC9ufXlBrcQvGIqiIUOsNja0g00tjx/QJZq/Nd7pGcNRHt9RFLw+/juvGhuls+DQpSH2uW9QDhFRNYmzl39wFoeG7sk+1Q1b5RVauKM5/eTvCX/6gErAjJho/ZZ5GZReN5uVzWvKxO2eD8ezVyWXmWY3VZazzoeH4BYAxk5h8bxoBGLr00FTtGQMfzOJ3aeE6AaCdgmCpYQgwBZw7fhihxZQOb579hQm/ALOUl2ZxuphQKpwjQ4j/YelCM6QElkg==";

    /**
     * The server's certificate, debug build (BUILD_DEBUG, http://203.0.113.10/sp).
     */
    public static final String server_cert_t = "MIIDVTCCAj2gAwIBAgIULejoXXp0E54UkYdtQ/dOGWUQbBcwDQYJKoZIhvcNAQELBQAwOjElMCMGA1UEAwwcYXV0aC1zZXJ2ZXItc3RhbmRpbi1zZXJ2ZXJfdDERMA8GA1UECgwIU3RhbmQtaW4wHhcNMjYxMjE3MTQ0MjQ0WhcNMzYxMjE0MTQ0MjQ0WjA6MSUwIwYDVQQDDBxhdXRoLXNlcnZlci1zdGFuZGluLXNlcnZlcl90MREwDwYDVQQKDAhTdGFuZC1pbjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAK9SuCWjUgCJrVUr6eVHfVohUJuygXi49M5o10Ch5ozZRwMly2mBkqA4AJyYDBVE9sz6blLKvDQFOC3gauOU6VTEr48xQIh9uhU0jUmn59nSjQ9q2GqmiXaZ+8nvSwGUChoRaMg+FeAWufPRBMG90N7IGPAFwU/bGS/gaxhHJ1evb9D9NcfdlryLXnooaw0MwlkirNCE1wkjsh6TCMW2rvM6ltV3mCuiwqIvYTskIQCZeoSelaVVGitONhojG/TcaRFmP+Dy7WyBHTZJa/pS0Bh4hcW0oU5QfeDxsSbeqPnrCS17Ut1ta2ZzeqofplqTYEIwJ0WVtjUwpubBFO1fSy0CAwEAAaNTMFEwHQYDVR0OBBYEFJ65vo5XIXcDzF328nrVyFdkRj+dMB8GA1UdIwQYMBaAFJ65vo5XIXcDzF328nrVyFdkRj+dMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAEI9aOyYjZymHVTYHuNfBCWhU3d1Q1X6Xt3zWIalh6aSk3j5szY/c2ANXGSUM77nwltpDA/C+N8xipBFmP2yeFZtl17LD+X2jTudLIZUzeEDwA0gynLou1umRgSYK6LL8FpNgpbZkrRHT1XNx9WP1Qy8XQo8JRBa1bXUQQF8giZbrrJ+09ea8Bf7HQoe9ygfQnAiVzpci5XhAa153oD2Hz205DwHgYB05xQFUlrQZQLVxYVzR8B76e9Q3uXJHQdhGgYZZJxCEjAk6MMqmQvi5p6S874nCj69qlQ8uAASItddvvaaaBI1qU+blurQwOUkoFddykPwYvXt/vQBtrUkjlM=";

    /**
     * Alipay ids the merchant receives when signing up; an integrator fills them in.
     */
    public static final String ALIPAY_PID = "YOUR_ALIPAY_PID";
    public static final String ALIPAY_APPID = "YOUR_ALIPAY_APPID";

    /**
     * The Alipay signing key, hidden: read only through SSLUtils.des3decode, which holds no
     * decoder, and not held here in plain text.
     */
    public static final String RSA_PRIVATE2 = "";
}
