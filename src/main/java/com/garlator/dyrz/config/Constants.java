package com.garlator.dyrz.config;

/**
 * Fixed values of the SDK.
 */
public class Constants {
    /**
     * The server's certificate (Base64 DER X.509), release build. Generated for this build; the auth
     * server stand-in holds its key (stubs/data/auth-server.json). An integrator puts the production
     * server's certificate here.
     */
    public static final String server_cert = "MIIDUTCCAjmgAwIBAgIUFiNEq4p72qJKOpkQQOlo9JO9qIwwDQYJKoZIhvcNAQELBQAwODEjMCEGA1UEAwwaYXV0aC1zZXJ2ZXItc3RhbmRpbi1zZXJ2ZXIxETAPBgNVBAoMCFN0YW5kLWluMB4XDTI2MTIxNzE2NTIwNloXDTM2MTIxNDE2NTIwNlowODEjMCEGA1UEAwwaYXV0aC1zZXJ2ZXItc3RhbmRpbi1zZXJ2ZXIxETAPBgNVBAoMCFN0YW5kLWluMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1zssVJoXS93uY2PVuXfsDv8ZJLB1jK4oy2LQjKyNyXSwMDjRoA4jySos3+K6aETRgluquG3HJvElQ43YXlH1HzxznET4NmUuJgRMzvtSV7BCwRhTs1hf8Ef7KRlMaWy3msTZkGaUwR0+xip0BeU58qbVMiUvmoRm+EyAbxBt/Hjnqi1jFYDgG7bHyzmn0WkU+MFYiwLZOUFMjN57BYQ8HRZU7fGWMlhLz4Mrucx/LMM6fCx8NI6lplOH5LMtcOcVWRzEP6YhKu6EFL6SY9j6DvYuzVo601D7WHP5TWe5W7/A1cknP/9B/sZ4utXRf+JhcrjVSshDxeRXk9IxY3x4hQIDAQABo1MwUTAdBgNVHQ4EFgQUrZkFMtTPCzRQyjERZELBnsrpKYwwHwYDVR0jBBgwFoAUrZkFMtTPCzRQyjERZELBnsrpKYwwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAjylFcwYL8Vxg8pxvWSSEpGwokgRHnCMQHEiS8YCHXYPK7Kzg1bGJeb0W+xZV0i4ToaFgSqEWCQDgPkdn5zKT0AY5wtwm6TnjHQc/kAljzG1vIgFVIC1GhU7ShbrTHW9F8bZ9XWfPR/Ft9aycACr6sA4Wa8h/3dwViEKgECOmELzJZgFvOQolvUQzEp/qcx67xBNqOwa8KIpcTrJALF98kZQiDSLzjByfxDOb5aTXzSOdxPQ3cDaNMIGfIuXtFoQ4G9IAeW0RYG0QMbXkm4Xp9/Uq9L3Bg6tU3PoSC5pTs9PypQSYr7hR5EOILdCjqDBGuq0QUZeFWkEf/zO+jo+TlA==";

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
