package ru.daldatia.assistant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.daldatia.assistant";
    public static final String BUILD_TYPE = "release";
    public static final String BASE64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3AeJ/7Zpz7u6O+gaHaLg4CD6Aa++bYQfB6qy+OvVYVvNE78aF4w8wOKN3ALr9NyXS1/BeoMZwPqBG++akaJn+P7T7fwMM8SNUPrwpQeSfRhjjstqYYmK8FsGkO8xNvc6FHblmxTFXXYG+kD1c3PkflrzwE2mECYelORP7nvSXGckuPF+8lNBiXqSuueGG/mvwAaSOJ3ic1z2+8uVYl19LDV9zW4H2fFWd7EanSqZuUoiZ/k9+sMGJLesLWkravT0xDlPZXgQ2fqx27drLgW0gUYWL1anSQvPTwIf8poLuU7pE9NeuEywpLBdm4ajFhE5i9WxoKe3kl5hJQyAa8+b+wIDAQAB";
    public static final int VERSION_CODE = 147;
    public static final String VERSION_NAME = "3.47";
}
