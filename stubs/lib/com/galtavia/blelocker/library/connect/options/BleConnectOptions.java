// Stand-in for the TOP lock library's BleConnectOptions: retries and timeouts of the connect, service discovery and notify steps.
package com.galtavia.blelocker.library.connect.options;

public class BleConnectOptions {
    private final int[] retry, timeout;

    private BleConnectOptions(Builder b) {
        retry = b.retry;
        timeout = b.timeout;
    }

    /** step 0 connect, 1 service discovery, 2 enable notify */
    public int getRetry(int step) {
        return retry[step];
    }

    public int getTimeout(int step) {
        return timeout[step];
    }

    public static class Builder {
        private final int[] retry = new int[3], timeout = {30000, 30000, 30000};

        public Builder setConnectRetry(int n) { retry[0] = n; return this; }
        public Builder setConnectTimeout(int ms) { timeout[0] = ms; return this; }
        public Builder setServiceDiscoverRetry(int n) { retry[1] = n; return this; }
        public Builder setServiceDiscoverTimeout(int ms) { timeout[1] = ms; return this; }
        public Builder setEnableNotifyRetry(int n) { retry[2] = n; return this; }
        public Builder setEnableNotifyTimeout(int ms) { timeout[2] = ms; return this; }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
