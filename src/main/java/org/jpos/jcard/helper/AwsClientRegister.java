package org.jpos.jcard.helper;

import com.prisma.prepaidcard.cloud.aws.CloudStorageClient;

/**
 * Hands out the one cloud storage client of the process
 */
public final class AwsClientRegister {
    private static CloudStorageClient client;

    private AwsClientRegister() { }

    public static synchronized CloudStorageClient get() {
        if (client == null)
            client = new CloudStorageClient();
        return client;
    }
}
