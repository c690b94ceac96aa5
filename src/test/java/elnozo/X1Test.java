/*
 * Drives the plug-in end to end through the Server class. Each test starts a server in a fresh
 * folder, feeds it console lines with run, advances its scheduler with seconds, and compares the
 * exact text printed. Both helpers clear the one shared buffer first, so an assertion sees only
 * what its own step produced. Tests that stop and start again check what survives in
 * plugins/x1/config.yml between loads. Time is counted in ticks, twenty to a second, so nothing
 * waits on a real clock.
 */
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
  /**
   * JUnit makes a new empty folder for each test, so a config.yml written or edited by one test
   * never reaches another.
   */
  @TempDir
  File dir;
  /**
   * Kept across restarts within a test, since every start wraps this same buffer.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private Server server;

  private void start() throws Exception {
    // Autoflush pushes each line into the buffer at once, and UTF-8 on both ends keeps the §
    // colour codes intact when run and seconds decode it.
    server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
    // The tests expect config.yml to exist once this returns, since they read it straight after
    // start.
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
    // At twenty ticks per second, seconds(1) is 20 ticks and seconds(30) is 600.
    for (int tick = 0; tick < seconds * 20; tick++)
      server.tick();
    return out.toString(StandardCharsets.UTF_8);
  }

  private Path config() {
    // Server.load places the plug-in's folder under plugins/ by the name in plugin.yml, which
    // these tests expect to be x1.
    return dir.toPath().resolve("plugins/x1/config.yml");
  }

  @Test
  void startWritesConfigAndReadsItsCounters() throws Exception {
    start();
    // Cuts the accept limit from 30 to 2 seconds by plain text substitution; if the default file
    // lacked exactly that text, nothing would change and the timing asserts below would fail.
    Files.writeString(config(), Files.readString(config()).replace("aceitar: 30", "aceitar: 2"));
    // The edit is read only by a fresh load, hence the stop and the second start.
    run("stop");
    start();
    run("join alice", "join bob", "alice /x1 bob");
    // With a 2-second limit, the first second is silent and the expiry broadcast lands in the
    // second.
    assertEquals("", seconds(1));
    assertEquals("[broadcast] §8[x1] §cO desafio nao foi aceito a tempo\n", seconds(1));
  }

  @Test
  void challengeIsBroadcastAndToldToTheTarget() throws Exception {
    start();
    assertEquals("[broadcast] §8[x1] §2alice Desafiou bob para um x1\n"
        + "[bob] §8[x1] §6alice Desafiou voce para um x1\n"
        + "[bob] §8[x1] §aPara aceitar: /acceptx1\n"
        + "[bob] §8[x1] §cPara rejeitar: /rejectx1\n"
        + "[bob] §8[x1] §6***Você será teleportado agora se voce aceitar***\n", run("join alice", "join bob", "alice /x1 bob"));
  }

  @Test
  void challengeRefusals() throws Exception {
    start();
    run("join alice", "join bob");
    assertEquals("[alice] §4Erro, Uso Correto: /x1 <player>\n", run("alice /x1"));
    assertEquals("[alice] §8[x1] §cPlayer nao encontrado\n", run("alice /x1 carol"));
    // Lookup ignores case, so ALICE finds alice and this reaches the self-challenge refusal, not
    // the not-found one.
    assertEquals("[alice] §8[x1] §cVoce nao pode se desafiar\n", run("alice /x1 ALICE"));
    run("alice /x1 bob");
    // A pending challenge blocks a new one even from its target, and an accepted duel blocks it
    // too.
    assertEquals("[bob] §8[x1] §4Espere, existe uma batalha em progresso!\n", run("bob /x1 alice"));
    run("bob /acceptx1");
    assertEquals("[bob] §8[x1] §4Espere, existe uma batalha em progresso!\n", run("bob /x1 alice"));
  }

  @Test
  void unansweredChallengeTimesOut() throws Exception {
    start();
    run("join alice", "join bob", "alice /x1 bob");
    // 29 seconds is 580 ticks, one second short of the default limit, so the broadcast falls in
    // the next 20 ticks.
    assertEquals("", seconds(29));
    assertEquals("[broadcast] §8[x1] §cO desafio nao foi aceito a tempo\n", seconds(1));
    // The timeout must also free both players for a new challenge.
    assertTrue(run("bob /x1 alice").contains("bob Desafiou alice"));
  }

  @Test
  void acceptMovesBothToTheArenaAndCountsDown() throws Exception {
    start();
    run("join alice", "join bob", "alice /x1 bob");
    // Before any setarena the arena is the world spawn 0, 64, 0, and the target is teleported
    // first.
    assertEquals("[tp] bob at world 0.0 64.0 0.0\n[tp] alice at world 0.0 64.0 0.0\n"
        + "[broadcast] §8[x1] §abob aceitou o x1 de alice!\n", run("bob /acceptx1"));
    String countdown = "";
    // Ten lines per duelist, from 9 down to 0, and nothing else within 30 seconds, so the
    // countdown has to stop itself.
    for (int time = 9; time >= 0; time--)
      countdown += "[alice] §8[x1] §eO pvp comeca em " + time + " segundos\n[bob] §8[x1] §eO pvp comeca em " + time + " segundos\n";
    assertEquals(countdown, seconds(30));
  }

  @Test
  void acceptRefusals() throws Exception {
    start();
    run("join alice", "join bob", "join carol");
    assertEquals("[bob] §8[x1] §cVoce nao foi desafiado para um x1\n", run("bob /acceptx1"));
    run("alice /x1 bob");
    // Once a challenge exists elsewhere, a player who was not challenged gets a different refusal.
    assertEquals("[carol] §8[x1] §4Erro: alice Você não foi desafiado para uma batalha!\n", run("carol /acceptx1"));
    assertTrue(run("bob /acceptx1").contains("aceitou"));
    assertEquals("[bob] §8[x1] §cVoce nao foi desafiado para um x1\n", run("bob /acceptx1"));
  }

  @Test
  void duelistsHitsAreCancelledDuringTheGracePeriodOnly() throws Exception {
    start();
    run("join alice", "join bob", "join carol", "alice /x1 bob", "bob /acceptx1");
    // Only hits between the two duelists are cancelled; an outsider's hit lands.
    assertEquals("[hit] alice -> bob: cancelled\n[hit] bob -> alice: cancelled\n[hit] carol -> bob: landed\n",
        run("hit alice bob", "hit bob alice", "hit carol bob"));
    // Ten seconds outlasts the 9-to-0 countdown, after which the duelists can hurt each other.
    seconds(10);
    assertEquals("[hit] alice -> bob: landed\n[hit] bob -> alice: landed\n", run("hit alice bob", "hit bob alice"));
  }

  @Test
  void rejectClearsTheChallenge() throws Exception {
    start();
    run("join alice", "join bob");
    assertEquals("[bob] §a§lError ******************8\n", run("bob /rejectx1"));
    run("alice /x1 bob");
    assertEquals("[broadcast] §8[x1] §cbob rejeitou o x1 de alice\n[bob] §8[x1] §cVoce rejeitou o x1\n", run("bob /rejectx1"));
    // A rejected challenge must not time out later.
    assertEquals("", seconds(30));
    assertTrue(run("alice /x1 bob").contains("alice Desafiou bob"));
  }

  @Test
  void setArenaSavesTheBlockPositionForTheNextDuel() throws Exception {
    start();
    // Block coordinates are floored, so 10.7 gives 10 and -3.2 gives -4; both the setarena reply
    // and the later teleport show this.
    run("join alice", "join bob", "tp alice 10.7 65 -3.2");
    String defaults = Files.readString(config());
    assertEquals("[bob] §8[x1] §4You do not have permission to use this command!\n", run("bob /setarena"));
    // A refusal must leave the file unchanged byte for byte.
    assertEquals(defaults, Files.readString(config()));
    assertEquals("[alice] §8[x1] §1Arena seted!§2 x: 10 y: 65 z: -4\n", run("op alice", "alice /setarena"));
    // Restarting shows the arena was saved to config.yml, not just held in memory.
    run("stop");
    start();
    run("join alice", "join bob", "alice /x1 bob");
    assertTrue(run("bob /acceptx1").startsWith("[tp] bob at world 10.0 65.0 -4.0\n[tp] alice at world 10.0 65.0 -4.0\n"));
  }

  @Test
  void winnerIsAnnouncedAndSentToSpawn() throws Exception {
    start();
    run("join alice", "join bob", "join carol", "alice /x1 bob", "bob /acceptx1", "tp alice 5 70 5");
    seconds(10);
    // A death whose killer is not the opponent announces nothing.
    assertEquals("", run("kill bob carol"));
    assertEquals("[broadcast] §8[x1] §6alice venceu o x1!\n", run("kill bob alice", "respawn bob"));
    String countdown = "";
    for (int time = 4; time >= 0; time--)
      countdown += "[alice] §8[x1] §aVoltando ao spawn em " + time + " segundos\n";
    // The winner counts 4 down to 0 and is then sent back to spawn from 5, 70, 5.
    assertEquals(countdown + "[tp] alice at world 0.0 64.0 0.0\n", seconds(5));
    assertTrue(run("bob /x1 alice").contains("bob Desafiou alice"));
  }

  @Test
  void quitSendsTheOtherDuelistToSpawn() throws Exception {
    start();
    run("join alice", "join bob", "alice /x1 bob", "bob /acceptx1", "tp alice 5 70 5");
    // The remaining duelist goes to spawn before the broadcast.
    assertEquals("[tp] alice at world 0.0 64.0 0.0\n[broadcast] §8[x1] §cbob saiu do x1\n", run("quit bob"));
    assertTrue(run("join bob", "alice /x1 bob").contains("alice Desafiou bob"));
    // The new challenge is not accepted, so no grace period cancels this hit.
    assertEquals("[hit] alice -> bob: landed\n", run("hit alice bob"));
    run("quit bob");
    // A target who quits while challenged leaves no timeout broadcast behind.
    assertEquals("", seconds(30));
  }
}
