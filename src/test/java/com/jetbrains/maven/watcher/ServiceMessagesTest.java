/*
 * Checks the exact lines that ServiceMessageSenderImpl prints, and how ErrorReporter turns
 * exceptions into those lines. Each test captures System.out, and the captured text is compared
 * with platform line separators turned into \n.
 */
package com.jetbrains.maven.watcher;

import static org.junit.Assert.assertEquals;

import com.jetbrains.maven.watcher.util.WatcherUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.maven.plugin.CompilationFailureException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServiceMessagesTest {
  /**
   * Expected output for a compilation failure: its message line sits between a compilationStarted
   * line and a compilationFinished line.
   */
  private static final String COMPILATION_BLOCK = "##teamcity[compilationStarted compiler='Compiler' ]\n"
      + "##teamcity[message text='cannot find symbol' status='ERROR' ]\n"
      + "##teamcity[compilationFinished compiler='Compiler' ]\n";

  private final ByteArrayOutputStream myOut = new ByteArrayOutputStream();
  private final PrintStream myStdout = System.out;
  private final ServiceMessageSenderImpl mySender = new ServiceMessageSenderImpl();

  @Before
  public void captureStdout() {
    // With autoflush on, each printed line reaches myOut before printed() reads it.
    System.setOut(new PrintStream(myOut, true));
  }

  @After
  public void restoreStdout() {
    System.setOut(myStdout);
  }

  private String printed() {
    return myOut.toString().replace(System.lineSeparator(), "\n");
  }

  @Test
  public void sendEscapesEverySpecialCharacter() {
    mySender.send("message", WatcherUtil.asMap("text", "a'b|c[d]\ne\rf\u0085g\u2028h\u2029", "status", "ERROR"));
    // Each of ' | [ ] gets a bar in front. Newline, carriage return and the three Unicode
    // line-break characters become |n, |r, |x, |l and |p.
    assertEquals("##teamcity[message text='a|'b||c|[d|]|ne|rf|xg|lh|p' status='ERROR' ]\n", printed());
  }

  @Test
  public void sendInternalPutsTagsFirstEvenWhenTheCallerSetsThem() {
    mySender.sendInternal("projectFinished", WatcherUtil.asMap("projectId", "g:a:jar:1", "tc:tags", "mine"));
    // The caller's own tc:tags value is kept but moved to the front, and no second tc:tags is
    // added.
    assertEquals("##teamcity[projectFinished tc:tags='mine' projectId='g:a:jar:1' ]\n", printed());
  }

  @Test
  public void compilationFailureDownTheCauseChainGetsItsOwnBlock() {
    new ErrorReporter(mySender).reportError(
        new RuntimeException("wrapper", new IllegalStateException(new CompilationFailureException("cannot find symbol"))));
    assertEquals(COMPILATION_BLOCK, printed());
  }

  @Test
  public void subclassOfTheCompilationFailureGetsItsOwnBlock() {
    new ErrorReporter(mySender).reportError(new CompilationFailureException("cannot find symbol") {});
    assertEquals(COMPILATION_BLOCK, printed());
  }

  @Test
  public void anyOtherErrorIsAPlainErrorMessageWithTheTopLevelText() {
    // Only the top-level message is sent; the cause's text does not appear.
    new ErrorReporter(mySender).reportError(new RuntimeException("There are test failures.", new IllegalStateException("cause")));
    assertEquals("##teamcity[message text='There are test failures.' status='ERROR' ]\n", printed());
  }

  @Test
  public void errorWithoutAMessageIsSentAsItsClassName() {
    new ErrorReporter(mySender).reportError(new NullPointerException());
    // With no message, the full class name fills the text; for the second error it appears inside
    // the compilation block.
    new ErrorReporter(mySender).reportError(new CompilationFailureException(null));
    assertEquals("##teamcity[message text='java.lang.NullPointerException' status='ERROR' ]\n"
        + COMPILATION_BLOCK.replace("cannot find symbol", "org.apache.maven.plugin.CompilationFailureException"), printed());
  }
}
