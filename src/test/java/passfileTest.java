/*
 * Tests passfile in two ways: through main with its printed output captured, and through
 * getFromFile, which reads back what main stored in pfile. The first test deletes pfile so its
 * line count and lookups start from an empty file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

// Runs in surefire's working folder (target/test-work), where passfile keeps pfile.
class passfileTest
{
  /**
   * Points System.out at an in-memory buffer while main runs and restores it in finally, so output
   * is captured even if main throws. trim removes the newline that println adds.
   */
  static String run(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf));
    try
    {
      passfile.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return buf.toString().trim();
  }

  @Test
  void storesEncryptedPasswordsAndReplacesAUsersLine() throws Exception
  {
    Files.deleteIfExists(Path.of("pfile"));
    assertEquals("User alice has been successfully added to the password file.", run("alice", "first"));
    run("alice", "second");
    run("bob", "bobpw");

    List<String> lines = Files.readAllLines(Path.of("pfile"));
    // alice was added twice, so two lines means her second call replaced her first line instead of
    // adding another.
    assertEquals(2, lines.size());
    for (String line : lines)
    {
      assertFalse(line.contains("alice") || line.contains("bob") || line.contains("second"));
    }
    passfile p = new passfile();
    assertEquals("second", p.getFromFile("alice"));
    assertEquals("bobpw", p.getFromFile("bob"));
    // A user who is not in the file gives an empty string, not null.
    assertEquals("", p.getFromFile("carol"));

    // keyed from the host name, not with eight zero bytes
    Cipher zero = Cipher.getInstance("DES");
    zero.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new byte[8], "DES"));
    String plain = "";
    try
    {
      // A decryption failure is swallowed here and leaves plain empty, so the assertion below
      // passes both when decryption fails and when it yields other text.
      plain = new String(zero.doFinal(Base64.getDecoder().decode(lines.get(1))), "UTF8");
    }
    catch (Exception e)
    {
    }
    assertNotEquals("bob\tbobpw", plain);
  }

  @Test
  void wrongNumberOfArgumentsPrintsUsage()
  {
    assertEquals("Usage: passfile <username> <password>", run("alice"));
  }
}
