# Settings of the server, read by catalina.sh at start. Each is a Java system property; README lists them all.

# The database: an H2 file under the server's base, made with its schema and seed rows when first opened.
CATALINA_OPTS="$CATALINA_OPTS \"-Dam.db.url=jdbc:h2:file:$CATALINA_BASE/data/apm;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:/am_schema.sql'\""
# The crypt key that the keystore password in conf/server.xml is encrypted with (16, 24 or 32 characters).
CATALINA_OPTS="$CATALINA_OPTS -Dam.crypt.key=ApmCryptKey2026!"
# The RSA private key (PKCS#8 PEM) that decrypts a client's Waf-Encryption-Key.
CATALINA_OPTS="$CATALINA_OPTS -Dam.rsa.privatekey.file=$CATALINA_BASE/conf/apm-private.pem"
# Uncomment to forward each access log line to a SIEM file.
#CATALINA_OPTS="$CATALINA_OPTS -Dam.siem.file=$CATALINA_BASE/logs/siem.log"
# Uncomment to switch two-factor sign-in off for this server.
#CATALINA_OPTS="$CATALINA_OPTS -Dam.tfa.disabled=true"
# Uncomment to run as a plug-in of the parent program, and set the key it encrypts user names with.
#CATALINA_OPTS="$CATALINA_OPTS -Dam.plugin=true -Dam.plugin.earkey=0123456789abcdef"
