package com.velsavan.app.texasjasmine;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The storage servers of the cloud transfer tests, real ones from the registries, each on a free port of
 * 127.0.0.1 and each storing into a folder of the test: Apache FtpServer and Apache MINA SSHD (SFTP, and exec
 * through /bin/sh in that folder) in this JVM, S3Proxy (the jar Maven copies into target/servers) and Azurite
 * (npm: azurite-blob on the PATH) as processes.
 */
final class CloudServers {
    static final String USER = "collector";
    static final String PASSWORD = "Secret-42";
    /** Azurite's development account and its published key. */
    static final String AZURE_ACCOUNT = "devstoreaccount1";
    static final String AZURE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    private CloudServers() {
    }

    /**
     * Runs a transfer off the main thread, as the app does (the file question's collect thread, the sync), while
     * the main looper runs: the S3 SDK reports its transfer states through it.
     */
    static boolean transfer(TransferTask task, ImageTransferListener listener) throws InterruptedException {
        boolean[] result = new boolean[2];
        new Thread(() -> {
            result[0] = task.transfer(listener);
            result[1] = true;
        }).start();
        AppFlow.waitFor(() -> result[1]);
        return result[0];
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static FtpServer ftp(File root, int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** SFTP with the user's password (or any key when keys is true), rooted at the folder. */
    static SshServer sftp(File root, boolean keys) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> keys && USER.equals(user));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        server.setCommandFactory((channel, command) -> new ShellCommand(root, command));
        server.start();
        return server;
    }

    /** S3Proxy on the filesystem store: each bucket is a folder of root. */
    static Process s3(File root, int port) throws Exception {
        File jar = new File("target/servers/s3proxy.jar");
        File properties = new File(root.getParentFile(), "s3proxy.properties");
        Files.write(properties.toPath(), String.join("\n",
                "s3proxy.endpoint=http://127.0.0.1:" + port,
                "s3proxy.authorization=aws-v2-or-v4",
                "s3proxy.identity=" + USER,
                "s3proxy.credential=" + PASSWORD,
                "jclouds.provider=filesystem",
                "jclouds.filesystem.basedir=" + root.getAbsolutePath(),
                "jclouds.identity=" + USER,
                "jclouds.credential=" + PASSWORD).getBytes());
        return started(port, javaCommand("-jar", jar.getAbsolutePath(), "--properties", properties.getAbsolutePath()), root);
    }

    /** Azurite's blob service, storing into the folder. */
    static Process azurite(File root, int port) throws Exception {
        return started(port, List.of("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "" + port, "--location",
                root.getAbsolutePath(), "--disableTelemetry", "--skipApiVersionCheck", "--silent"), root);
    }

    private static List<String> javaCommand(String... args) {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        Collections.addAll(command, args);
        return command;
    }

    /** Starts the process and waits (at most 60 s) until its port takes connections. */
    private static Process started(int port, List<String> command, File root) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(root.getParentFile(), "server.log")).start();
        for (int i = 0; i < 600; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    throw new IllegalStateException(command.get(0) + " ended: " + new String(
                            Files.readAllBytes(new File(root.getParentFile(), "server.log").toPath())));
                }
                Thread.sleep(100);
            }
        }
        process.destroyForcibly();
        throw new IllegalStateException(command + " did not start");
    }

    static void stop(Process process) throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    /**
     * A relay on a free port of 127.0.0.1 to a server's port that holds each upload after its first 64 KiB
     * until {@link #release}: a transfer through it is surely still running when the test cancels it.
     */
    static final class Gate implements Closeable {
        final int port;
        private final ServerSocket socket;
        private final CountDownLatch released = new CountDownLatch(1);
        private volatile boolean holding;

        Gate(int target) throws IOException {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            port = socket.getLocalPort();
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        Socket server = new Socket("127.0.0.1", target);
                        pump(client.getInputStream(), server.getOutputStream(), true);
                        pump(server.getInputStream(), client.getOutputStream(), false);
                    }
                } catch (IOException closed) {
                    // the gate is closed
                }
            }).start();
        }

        private void pump(InputStream in, OutputStream out, boolean held) {
            new Thread(() -> {
                byte[] buffer = new byte[8192];
                long sent = 0;
                try {
                    for (int n; (n = in.read(buffer)) > 0; sent += n) {
                        if (held && sent > 65536) {
                            holding = true;
                            released.await();
                        }
                        out.write(buffer, 0, n);
                    }
                    out.close();
                } catch (Exception closed) {
                    // either side closed
                }
            }).start();
        }

        void release() {
            released.countDown();
        }

        /** Starts the transfer as the app does, cancels it (as the question does) once the gate holds it, then lets it go on. */
        boolean cancelWhileHeld(TransferTask task, ImageTransferListener listener) throws InterruptedException {
            boolean[] result = new boolean[2];
            new Thread(() -> {
                result[0] = task.transfer(listener);
                result[1] = true;
            }).start();
            AppFlow.waitFor(() -> holding);
            task.cancel();
            release();
            AppFlow.waitFor(() -> result[1]);
            return result[0];
        }

        @Override
        public void close() throws IOException {
            release();
            socket.close();
        }
    }

    /** An exec request of the SSH server: the command runs in /bin/sh with the SFTP root as its folder. */
    private static final class ShellCommand implements Command {
        private final File root;
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        ShellCommand(File root, String command) {
            this.root = root;
            this.command = command;
        }

        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(() -> {
                int code = 1;
                try {
                    Process process = new ProcessBuilder("/bin/sh", "-c", command).directory(root).start();
                    process.getInputStream().transferTo(out);
                    process.getErrorStream().transferTo(err);
                    code = process.waitFor();
                    out.flush();
                    err.flush();
                } catch (Exception e) {
                    code = 1;
                }
                exit.onExit(code);
            }).start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
