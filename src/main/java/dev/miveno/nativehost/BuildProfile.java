package dev.miveno.nativehost;

final class BuildProfile {
    /**
     * Lowercase hex SHA-256 digest: 64 characters, encoding 32 bytes.
     */
    static final String WASM_SHA256 = "03c6c9516d803086adf7e57c2122b21988421cb1302d1736609cd4e44324cc0a";
}
