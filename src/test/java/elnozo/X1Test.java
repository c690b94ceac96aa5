package elnozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in on the stand-in server as its console does, with no real waiting. */
class X1Test {
  @TempDir
  File dir;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private Server server;

  private void start() throws Exception {
    server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
    server.load();
  }

  /** Runs console lines; returns what they printed. */
  private String run(String... lines) throws Exception {
    out.reset();
    for (String line : lines)
      server.dispatch(line);
    return out.toString(StandardCharsets.UTF_8);
  }

  /** Runs the clock for whole seconds; returns what it printed. */
  private String seconds(int seconds) {
    out.reset();
    for (int tick = 0; tick < seconds * 20; tick++)
      server.tick();
    return out.toString(StandardCharsets.UTF_8);
  }

  private Path config() {
    return dir.toPath().resolve("plugins/x1/config.yml");
  }

  @Test
  void startWritesConfigAndReadsItsCounters() throws Exception {
    start();
    Files.writeString(config(), Files.readString(config()).replace("aceitar: 30", "aceitar: 2"));
    run("stop");
    start();
    run("join alice", "join bob", "alice /x1 bob");
    assertEquals("", seconds(1));
    assertEquals("[broadcast] §8[x1] §cO desafio nao foi aceito a tempo\n", seconds(1));
  }
}
