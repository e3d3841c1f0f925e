package com.king.analytics;

/**
 * The token metadata type that JsonParser.serialize is declared for; it reads the fields of the
 * object it is given.
 */
public class TokenMetaData {
}
