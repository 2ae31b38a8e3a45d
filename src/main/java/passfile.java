/*
 * Stores name and password pairs in a file named pfile in the working directory, one line per
 * pair, each line being the Base64 text of a DES-encrypted name, tab, password string. The
 * constructor derives an eight-byte DES key from the local host name and sets up an encrypting and
 * a decrypting cipher that both file methods share. addToFile rewrites the whole file through
 * pfile.tmp, and getFromFile scans it for a name.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class passfile
{
  // password file functions
  
  String  key = "";
  Cipher  ecipher;
  Cipher  dcipher; 
  SecretKey sks;
  
  passfile()
  {
    byte[] kb = "000".getBytes();
    try
    {
      key = InetAddress.getLocalHost().getHostName();
      // A host name shorter than seven characters falls back to the literal, so the substring at
      // the next step cannot go out of range.
      if (key.length() < 7)
        key = "293-c0-";
    }
    catch(Exception e)
    {
      key = "293-c0-";
    }
    // Only these seven characters, 56 bits, form the key, so host names that share their first
    // seven characters yield the same key.
    key = key.substring(0,7);
    try
    {
      // spread 56 key bits over 8 bytes, setting a parity bit in each byte
      byte[] b  = key.getBytes();
      kb = new byte[8];
      int px =1;
      int onec = 0;
      for (int i=0;i<56;i++)
      {
        // Source bits are read from the last key byte backwards, lowest bit first.
        boolean bit = (b[6-(i/8)]&(1 << (i%8))) > 0;
        if (bit)
        {
          // px starts at 1 and gets an extra step after every seven bits, so each output byte
          // kb[7-k] takes seven key bits in bits 1 to 7 and keeps bit 0 free.
          kb[7-(px/8)] |= (1<<(px%8))&0xff;
          onec++;
        }
        if (((i+1)%7) == 0)
        {
          // px still points into the byte just filled, so bit 0 of that byte is set when it holds
          // an even number of ones. For example, two ones become three, giving each byte odd
          // parity.
          if ((onec%2) == 0)
            kb[7-(px/8)] |= 1;
          px++;
          onec = 0;
        }
        px++;
      }
    }
    catch (Exception e)
    {
    }
    
    try 
    {
      // Both ciphers use the provider's default mode and padding for DES.
      sks = new SecretKeySpec(kb, "DES");
      ecipher = Cipher.getInstance("DES");
      dcipher = Cipher.getInstance("DES");
      ecipher.init(Cipher.ENCRYPT_MODE, sks);
      dcipher.init(Cipher.DECRYPT_MODE, sks);
    } 
    catch (NoSuchPaddingException e) 
    {
       e.printStackTrace();
    }
    catch (NoSuchAlgorithmException e) 
    {
      e.printStackTrace();
    }
    catch (InvalidKeyException e) 
    {
      e.printStackTrace();
    } 
  }

   
  private String encrypt(String str) 
  {
    try 
    {
    // Encode the string into bytes using utf-8
      byte[] utf8 = str.getBytes("UTF8");
    // Encrypt
    byte[] enc = ecipher.doFinal(utf8);
    // Encode bytes to base64 to get a string
    return Base64.getEncoder().encodeToString(enc);
    } 
    catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) 
    {
    } 
    catch (IOException e) 
    {
    }
    // A null result makes the write in addToFile throw, which that method turns into false.
    return null;
  }
   
  private String decrypt(String str) 
  {
    try 
    {
    // Decode base64 to get bytes
      byte[] dec = Base64.getDecoder().decode(str);

    // Decrypt
      byte[] utf8 = dcipher.doFinal(dec);

    // Decode using utf-8
      return new String(utf8, "UTF8");
    } 
    catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) 
    {
    } 
    catch (IOException e) 
    {
    }
    // An empty result tokenizes to zero fields, so callers skip the line.
    return "";
  }
   
   
  public synchronized boolean addToFile(String name, String pass)
  {
    String line = "";
    try
    {
      // New contents go to pfile.tmp first and replace pfile only after the loop completes.
      File f1 = new File("pfile.tmp");
      File fn = new File("pfile");
      if (f1.exists())
        f1.delete();
      f1.createNewFile();
      if (!fn.exists())
        fn.createNewFile();
      try (BufferedOutputStream nfile = new BufferedOutputStream(new FileOutputStream(f1));
        BufferedReader ofile = new BufferedReader(new FileReader("pfile")))
      {
        while ((line=ofile.readLine()) != null)
        {
          String s = decrypt(line);
          StringTokenizer tok = new StringTokenizer(s,"\t");
          // Lines that are not exactly two tab-separated fields, or that belong to another name,
          // are copied unchanged, so adding an existing name replaces its earlier line.
          if (tok.countTokens() != 2 || !tok.nextToken().equals(name))
            nfile.write((line+"\n").getBytes());
        }
        // The new entry has no trailing newline; readLine still returns it as the last line on the
        // next pass.
        nfile.write(encrypt(name + "\t" + pass).getBytes());
        nfile.flush();
      }
      fn.delete();
      f1.renameTo(fn);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
 
 
 
  public synchronized String getFromFile(String name)
  {
    String line = "";
    try
    {
      File fn = new File("pfile");
      if (!fn.exists())
        return "";
      try (BufferedReader ofile = new BufferedReader(new FileReader("pfile")))
      {
        while ((line=ofile.readLine()) != null)
        {
          String s = decrypt(line);
          StringTokenizer tok = new StringTokenizer(s,"\t");
          // StringTokenizer drops empty fields, so an entry with an empty password yields one
          // token and never matches. The first matching line wins.
          if (tok.countTokens() == 2 && tok.nextToken().equals(name))
            return tok.nextToken();
        }
        return "";
      }
    }
    catch (Exception e)
    {
      return "";
    }
  }
 
 
 
 
  public static void main(String[] args)
  {
    // Exactly two arguments, a name and a password, are required.
    if (args.length != 2)
    {
      System.out.println("Usage: passfile <username> <password>");
      return;
    }
     
    String username = args[0];
    String password = args[1];
    passfile p = new passfile();
    if (p.addToFile(username,password))
      System.out.println("User " + username + " has been successfully added to the password file.");
    else
      System.out.println("There was an error adding user " + username + " to the password file.");
  }
  
}
