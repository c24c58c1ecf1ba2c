package jp.draviria.android.sdk.data;

/**
 * Base of the beans that jsonic decodes from the platform's JSON answers. Keys with no property
 * are skipped.
 */
public class BaseNS {
}
