/*
 * Splits the text at each '%' and each piece at its first '?', filling an insertion-ordered map.
 * Empty pieces are skipped, a piece with no name fails, and a value may be empty or contain '?':
 * "a?1%b?x?y%" gives a=1 and b=x?y.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.jsafe.cert.CertRequestException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the rspInfo of a CertResponse, name-value pairs in the form of RFC 4211's utf8Pairs:
 * "name?value%name?value%".
 */
final class ResponseInfoParser {

    private ResponseInfoParser() {
    }

    static Map<String, String> parse(String info) throws CertRequestException {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        for (String pair : info.split("%")) {
            if (pair.isEmpty()) {
                continue;
            }
            int sep = pair.indexOf('?');
            if (sep <= 0) {
                throw new CertRequestException("Invalid name-value pair: " + pair);
            }
            pairs.put(pair.substring(0, sep), pair.substring(sep + 1));
        }
        return pairs;
    }
}
