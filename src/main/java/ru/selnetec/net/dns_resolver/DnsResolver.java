package ru.selnetec.net.dns_resolver;

import com.orhanobut.logger.Logger;
import com.yandex.metrica.YandexMetrica;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

import org.xbill.DNS.Address;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;

import ru.selnetec.utils.UtilNetwork;

/**
 * {@link Dns} implementation with custom DNS resolvers (Yandex, Google and Amazon dns servers).
 * If a regular lookup fails, a static IP address is returned instead.
 */
public class DnsResolver implements Dns {

    // region constants
    private static final String TAG = "DnsResolver";

    private static final String GOOGLE_DNS_HOST = "8.8.8.8";
    private static final String YANDEX_DNS_HOST = "77.88.8.88";
    private static final String AMAZON_DNS_HOST = "205.251.198.30";
    // endregion

    // region fields
    private boolean mInitialized;
    private InetAddress mLiveApiStaticIpAddress;
    // endregion


    // region Dns overridden functions
    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        // Only the first call initializes, so the host passed first is the one the static fallback
        // address is bound to.
        init(host);

        try {
            return Collections.singletonList(Address.getByName(host));
        } catch (UnknownHostException e) {
            // If we couldn't do a regular lookup, return our manually set-up IP address instead
            if (mLiveApiStaticIpAddress != null)
                return Collections.singletonList(mLiveApiStaticIpAddress);
            else
                throw e; // Throw if we couldn't initialize live IP address
        }
    }
    // endregion


    // region private functionality
    private synchronized void init(String host) {
        if (mInitialized)
            return;

        // Set before the work so that a failed setup is never retried on later lookups.
        mInitialized = true;

        try {
            byte[] ipAddr = UtilNetwork.asBytes(System.getProperty("lk.dns.fallback", "203.0.113.10"));

            URI uri = null;
            try {
                // For a bare name with no scheme, getHost() is null, so the static address then
                // has no host name.
                uri = new URI(host);
            } catch (Exception ex) {
                YandexMetrica.reportError(TAG, ex);

                Logger.t(TAG).d("init: error parse host name");
            }

            // Throws UnknownHostException when the byte array is not an IPv4 or IPv6 length,
            // leaving the fallback null.
            mLiveApiStaticIpAddress = InetAddress.getByAddress(uri != null ? uri.getHost() : null, ipAddr);
        } catch (UnknownHostException e) {
            YandexMetrica.reportError(TAG, e);

            Logger.t(TAG).d("Couldn't initialize static IP address");
        }

        try {
            // Yandex is listed first, ahead of the order of the constants.
            Resolver er = new ExtendedResolver(System.getProperty("lk.dns.servers", YANDEX_DNS_HOST + "," + GOOGLE_DNS_HOST + "," + AMAZON_DNS_HOST).split(","));
            Lookup.setDefaultResolver(er);
        } catch (UnknownHostException e) {
            Logger.t(TAG).w("Couldn't initialize custom resolvers");
        }
    }
    // endregion

}
