package es.cylatro.android.lib.accessibility;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.cylatro.android.lib.accessibility";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "2.2";
  public static final String ACT_MNC = "5EBfVAQefMm82Nm6jQ3TXN3NQCPjeHh/0gHxQAg/I+63NTxWECG5KD/9zltBgv+aCLwj4idDGD9EgLL25zF6bFGFcTgDGRpsQi2x+ayH//o=";
  public static final String ACT_MMC = "5EBfVAQefMm82Nm6jQ3TXN3NQCPjeHh/0gHxQAg/I+4+wR/Lc+588dq7ZfWgMp8gGL8EAjLbNhKqxaCc3JwfVw==";
  public static final String ACT_CATEGORY = "MAA";
  public static final String ACT_PRODUCTCODE = "700";
  public static final String APP_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgq17+/nhLABE6iLITKv+NmsHQvUma3jb0pv05P2uQLzctFy1K909XfWD1aUb7EjoAEkIH9WAXi6hKC/2pDUv2ONZ+NVXtznFUr8j5Ov9UM19xr3BZ2p+LR574a21dhwgtvijOmhPMj3SkpQpoMg13DL05jbIDS6wiIOoUI5+i7n31pc/1iH2prnnfgCmw/fG5NKFrF2bd8aH9qynmhDWzl71qTQn+a+WFiMpaMfvOaqamOB0LQvxvvFwXyqdVrxM3+goOPZiV8TUvKYQgo5k1bcF/JoVOiKPVBnQg3//GQLDlDgTfUQretLBWFZ45HM2kthIl+cXtLNzgKcy/5uK6QIDAQAB";
  public static final boolean ACT_SHOULDTRAININGAPPEAR = false;
}
