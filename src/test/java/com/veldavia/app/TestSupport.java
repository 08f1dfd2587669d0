package com.veldavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Waits for real network callbacks, and runs the stand-in server from stubs/. */
final class TestSupport {

  private TestSupport() {}

  /** Runs the main looper, with virtual time advancing by step, until the condition holds. */
  static void await(BooleanSupplier done, long stepMs) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(15);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
    }
    if (!done.getAsBoolean()) throw new AssertionError("condition not reached");
  }

  /** FileProvider caches its roots per process, and Robolectric gives each test a new data folder. */
  static void resetFileProvider() throws ReflectiveOperationException {
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** stubs/server.py on a free port of this machine; close() stops it. */
  static final class Stub implements AutoCloseable {
    final String url;
    private final Process process;

    Stub(String... options) throws Exception {
      int port = freePort();
      String[] cmd = new String[options.length + 4];
      cmd[0] = "python3";
      cmd[1] = "stubs/server.py";
      cmd[2] = "--port";
      cmd[3] = String.valueOf(port);
      System.arraycopy(options, 0, cmd, 4, options.length);
      process = new ProcessBuilder(cmd).redirectErrorStream(true)
          .redirectOutput(new File("target/stub.log")).start();
      url = "http://127.0.0.1:" + port + "/";
      for (int i = 0; ; i++) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
          return;
        } catch (IOException e) {
          if (i > 100) throw e;
          Thread.sleep(50);
        }
      }
    }

    @Override public void close() {
      process.destroy();
    }
  }
}
