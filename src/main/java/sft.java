/*
 * Command-line client that uploads ("put") or downloads ("get") files through an HTTPS servlet,
 * either for one command given as arguments or for each command line read from a "<arg>_xfer.ini"
 * batch file. main fills the Base64 tables, rotates and opens xfer.log, then parses each command
 * into an action, app name, form-feed-joined paths, credentials, purge period, target user and
 * overwrite flag, and passes them to sendToServer. sendToServer stores the Base64 of "user:pass"
 * in the static userPass and calls authCola, which runs a two-request Basic login and refills the
 * shared smCookies. Every later request sends those cookies and credentials: each upload is a
 * multipart POST, and each download is a listing request followed by one request per listed file
 * plus a mark request. The tables must be filled before encode runs, and userPass must be set
 * before authCola runs.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

/**
 * All state is held in static fields, so main, sendToServer, authCola and encode share it through
 * these fields as well as through parameters.
 */
class sft {

	/**
	 * Printed on standard error when the arguments are missing or malformed, after which the
	 * process exits with status 0.
	 */
	static String usage =
		"The file transfer application can be executed in two ways:\n\n" +
		"sft [repeat-period]\n\n--OR--\n\n" +
		"sft get [app-name] [local-path] [remote-path] [incremental/full] [user:pass]\n" +
		"sft put [app-name] [local-path] [remote-path] [purge-period] [user:pass] [targetuser] [overwrite]\n\n" +
		"If the 'sft [repeat-period]' is used, a file [repeat-period]_xfer.ini " +
		"must exist in the directory with the sft executable, and the commands " +
		"therein will be handled as a batch.\n";
		/**
		 * Relative to the working directory; main renames it to "xfer.log.old" once it grows past
		 * 10,000,000 bytes.
		 */
		static final String LOGFILE = "xfer.log";

		static File logf=null;
		static File nlogf=null;
		//for file logging
		static PrintWriter logfile;

	/**
	 * Set only when exactly one argument is given; while it is set and a log is open, per-file
	 * progress goes to the log instead of stdout.
	 */
	static boolean batchMode = false;
	/**
	 * Can be overridden with the system property sft.servlet.base; "/DXfer" and "/dirList2" are
	 * appended to it.
	 */
	static final String SERVLET_BASE = System.getProperty("sft.servlet.base", "https://sft.transfer.example/files/sft_auto");

	/**
	 * Holds the Base64 of "user:pass" once sendToServer has set it, and authCola reads it for the
	 * Authorization header; main's local userPass is a different variable that shadows this one.
	 */
	static String userPass = "";
	static String targetUserPass = "";
	/**
	 * Set-Cookie values captured by authCola, joined with ";" into the Cookie header of every
	 * later request.
	 */
	static Vector smCookies = new Vector();

	//return status code
	static String statusCode;


	//for encoding
	static final char[] valueToChar = new char[64];
	/**
	 * Reverse table from character code to 6-bit value, with IGNORE for non-alphabet characters
	 * and PAD for '='.
	 */
	static final int[] charToValue = new int[256];
	static final int IGNORE = -1;
	static final int PAD = -2;

	//for encoding
	private static String lineSeparator = System.getProperty("line.separator");

	/**
	 * Zero means encode emits one unbroken line, which keeps the encoded credentials usable as a
	 * single header value.
	 */
	static int lineLength = 0;

	/**
	 * Last connection opened for an upload or file download; the final return of sendToServer
	 * reads its response message.
	 */
	static HttpsURLConnection con = null;

	/**
	 * Exits with -1 when the batch file cannot be read and with 0 after printing usage; every
	 * other path returns normally, and the finally block closes the log on those returns.
	 */
	public static void main(String[] args) throws Exception
	{
		try{

			String batchCommands = "";

			String action = null;
			String appName = null;
			String localPath = null;
			String remotePath = null;
			String userName = null;
			String userPass = null;
			// Only the value "incremental" turns on incremental mode in sendToServer; the argument
			// "full" is stored as "false".
			String incrementalFull = "false";
			String purgePeriod = "10";
			String targetUserName = null;
			String fileover=null;
			// This value is sent as the purge period; it keeps 120 for get commands and whenever
			// the put argument does not parse as a float.
			float thresholdTime = 120;

			String outputStr = "";
			int localPathCntr = 0;

			StringTokenizer token = null;
			// Used only when the credential argument has no ':', to look up the password for the
			// user name.
			passfile passFileObj = new passfile();

			//base64 lookup tables
			for (int i = 0; i <= 25; i++)
				valueToChar[i] = (char)('A' + i);

			for (int i = 0; i <= 25; i++)
				valueToChar[i + 26] = (char)('a' + i);

			for (int i = 0; i <= 9; i++)
				valueToChar[i + 52] = (char)('0' + i);

			valueToChar[62] = '+';
			valueToChar[63] = '/';

			// Every byte value starts as IGNORE and is then overwritten for the 64 alphabet
			// characters and '='.
			for (int i = 0; i < 256; i++) charToValue[i] = IGNORE;
			for (int i = 0; i < 64; i++) {
				charToValue[valueToChar[i]] = i;
			}
			charToValue['='] = PAD;


			//rotate the xfer.log file when it gets too big
			File xfer_file = new File(LOGFILE);
			File oldxfer_file = new File(LOGFILE +".old");

			long logFileSize = xfer_file.length();
			if(logFileSize > 10000000){

				try{

					//delete if xfer.log.old exists
					if(oldxfer_file.exists()){
						oldxfer_file.delete();
					}

					//Rename xfer.log to xfer.log.old
					xfer_file.renameTo(oldxfer_file);

					xfer_file = null;
					oldxfer_file = null;
				}catch (Exception ex) { /* Don't let this kill the program. */ }
			}


			try
			{
				// Opens in append mode; on failure logfile stays null, and every logging site
				// checks for null and falls back to stdout where the check includes logfile==null.
				logfile = new PrintWriter
					(new BufferedWriter(new FileWriter(LOGFILE, true)));
			}
			catch(Exception e)
			{
				logfile = null;
			}


			// we will divided this into 3 parts
			// 1. If args.length == 1, then the transfer will be through batch mode
			// 2. If args.length < 1 then the usage is printed
			// 3. If args.length > 1 then single command will be executed

			//if commands are to be executed in batch from <arg>_xfer.ini
			if(args.length == 1){

				try{
					//batch mode is true
					batchMode = true;
					//open the batchcommands file
					File bcfile;

					bcfile = null;

					//open the <arg>_xfer.ini file
					bcfile = new File("./" + args[0] + "_xfer.ini");
					if(bcfile == null) {
						if(logfile != null){
							logfile.write("ERROR: " + new Date() + "\n" +
									args[0] + "_xfer.ini must be in the same directory as the xfer executable.  It was not found.\n" + "\n\n");
							logfile.flush();
							logfile.close();
						}

						System.err.println(args[0] + "_xfer.ini must be in the same directory as the xfer executable.  It was not found.\n");
						System.exit(-1);
					}
					FileReader bcfr = new FileReader(bcfile);

					BufferedReader bcbr = new BufferedReader(bcfr);
					String line;
					while((line = bcbr.readLine()) != null)
					{
						//skip comment lines and lines too short to be commands
						if( (line.length() > 10) && (! (line.trim().startsWith("#"))) ){
							batchCommands = batchCommands + line + "\n";
						}
					}
					bcbr.close();
				} catch(Exception e){

					if(logfile != null){
						logfile.write("ERROR: " + new Date() + "\n" +
								"ERROR: Error opening " + args[0] + "_xfer.ini" + "\n" +
								args[0] + "_xfer.ini must be in the same directory as the xfer executable." +
								"\n\n\n");
						logfile.flush();
					}

					System.err.println("Error opening " + args[0] + "_xfer.ini" + "\n" +
							args[0] + "_xfer.ini" +
							" must be in the same directory as the xfer executable." + "\n");
					System.exit(-1);
				}
			}


			// Handles a single command from the arguments; with one argument and no kept lines,
			// the else branch reports an empty batch.
			if((batchCommands == "" || batchCommands.equals("")) && args.length != 1){

				//for single command execution

				if(args.length == 0)
				{
					System.err.println(usage);
					System.exit(0);
				}
				else
				{
					action = args[0];
					appName = args[1];
				}

				// Put layout: "put app local... remote purge user:pass target [overwrite]". With
				// exactly 7 arguments there is no overwrite flag and "N" is used; with 8, e.g.
				// "put app /a out 30 u:p bob Y", the values are userPass=args[5], purge=args[4],
				// remote=args[3], local="/a\f", target=args[6] and overwrite=args[7].
				if(action.equalsIgnoreCase("put") )
				{
					if(args.length >=7 )
					{

						if(args.length == 7){
							userPass = args[args.length-2];
						}
						else{
							userPass = args[args.length-3];
						}

						if(args.length == 7){

							purgePeriod = args[args.length-3];
						}
						else{

							purgePeriod = args[args.length-4];
						}

						try{

							thresholdTime = Float.parseFloat(purgePeriod);
						}catch(Exception ne){

							thresholdTime = 120;
						}

						// Two tokens give the user and password; one token takes the password from
						// passFileObj; any other count leaves userName as it was and userPass as
						// the raw argument.
						token = new StringTokenizer(userPass, ":");

						if(token.countTokens() == 2) {

							userName = token.nextToken();
							userPass = token.nextToken();
						}
						else if((token.countTokens()) == 1) {

							userName = token.nextToken();
							// get the password from the passfile
							userPass = passFileObj.getFromFile(userName);
						}

						if(args.length == 7){
							remotePath = args[args.length-4];
						}
						else{
							remotePath = args[args.length-5];
						}

						localPath = "";
						localPathCntr = 0;
						int localLen = 0;
						if(args.length == 7){
							localLen = args.length-4;
						}
						else{
							localLen = args.length-5;
						}
						// Every local path between the app name and the remote path is appended
						// with a trailing form feed; sendToServer splits on "\f" to recover the
						// list.
						for(int i=2; i < localLen; i++) {
							localPath = localPath + args[i] + "\f";
						}
						if(args.length == 7){

							targetUserName = args[args.length-1];
						}
						else{
							targetUserName = args[args.length-2];
						}

						if(args.length == 7){
							fileover="N";
						}
						else{
							fileover=args[args.length-1];
						}


					} else{

						System.err.println(usage);
						System.exit(0);
					}
				}

				// Get layout: "get app local remote... incremental|full user:pass"; for "get app
				// /dl dirA dirB full u:p", localPath is "/dl" and remotePath is "dirA\fdirB\f".
				if(action.equalsIgnoreCase("get")) {

					if(args.length >= 6) {
						userPass = args[args.length-1];
						incrementalFull = args[args.length-2];
						// Only the exact lowercase words "incremental" and "full" are accepted;
						// anything else prints usage and exits.
						if(incrementalFull.equals("incremental")) {
							incrementalFull = "incremental";
						}
						else if(incrementalFull.equals("full")) {
							incrementalFull = "false";
						} else {

							System.err.println(usage);
							System.exit(0);
						}

						token = new StringTokenizer(userPass, ":");

						if(token.countTokens() == 2) {
							userName = token.nextToken();
							userPass = token.nextToken();
						}
						else if((token.countTokens()) == 1) {
							userName = token.nextToken();
							// get the password from the passfile
							userPass = passFileObj.getFromFile(userName);
						}
						localPath = args[2];
						remotePath = "";
						for(int i=3; i < args.length-2; i++) {
							remotePath = remotePath + args[i] + "\f";
						}

					} else{

						System.err.println(usage);
						System.exit(0);
					}

				}
			}
			else if((batchCommands == "" || batchCommands.equals("")) && args.length == 1){

				System.err.println("There were no uncommented commands in the batch transfer file.\n");
				System.exit(0);
			}

			// Each kept batch line is processed like a command line; results are only logged, and
			// an exception from sendToServer ends the whole batch.
			if(args.length == 1 && batchCommands != ""){

				StringTokenizer lines = new StringTokenizer(batchCommands, "\n");

				while(lines.hasMoreTokens()){

					//process the token and send to the server
					String valueStr = lines.nextToken();

					//token for mulitple values using spaces as delimiter
					StringTokenizer st = new StringTokenizer(valueStr);

					// strtoken reads only the first word to pick the validation rule, while st
					// fills values from the start of the line.
					StringTokenizer strtoken = new StringTokenizer(valueStr);

					String [] values = new String[st.countTokens()];

					//for validations
					String firstToken = strtoken.nextToken();

					if(firstToken.equalsIgnoreCase("get")){

						// In batch mode a get line must have exactly 6 words, so it can name just
						// one remote directory; a mismatch exits the process and stops the rest of
						// the batch.
						if(values.length != 6){

							System.err.println(usage);
							System.exit(0);
						}


						if(values.length >= 6){

							for(int i=0; i<values.length; i++)
							{
								values[i] = st.nextToken();
							}
						}else{

							continue;
						}


					}else if(firstToken.equalsIgnoreCase("put")){

						// A put line needs at least 7 words; a shorter one exits the process.
						if(values.length < 7)
						{
							System.err.println(usage);
							System.exit(0);
						}

						if(values.length >= 7) {

							for(int i=0; i<values.length; i++) {
								values[i] = st.nextToken();
							}

						}else{

							continue;
						}

					}else{

						// Lines with any other first word are still split and sent, and
						// sendToServer answers them with its invalid-method message.
						for(int i=0; i<values.length; i++) {
							values[i] = st.nextToken();
						}
					}


					//for 0 position is a ACTION
					String strAction = values[0];

					//for 1 position is a applicationName
					String strAppName = values[1];

					// Same index arithmetic as the command-line put branch, applied to the words
					// of the batch line.
					if(strAction.equalsIgnoreCase("put") )
					{


						if(values.length == 7){
							userPass = values[values.length-2];
						}
						else{
							userPass = values[values.length-3];
						}

						if(values.length == 7){
							purgePeriod = values[values.length-3];
						}
						else{
							purgePeriod = values[values.length-4];
						}
						try{
							thresholdTime = Float.parseFloat(purgePeriod);

						}catch(Exception ne){

							thresholdTime = 120;
						}

						token = new StringTokenizer(userPass, ":");

						if(token.countTokens() == 2) {
							userName = token.nextToken();
							userPass = token.nextToken();
						}
						else if((token.countTokens()) == 1) {
							userName = token.nextToken();
							// get the password from the passfile
							userPass = passFileObj.getFromFile(userName);
						}

						if(values.length == 7){
							remotePath = values[values.length-4];
						}
						else{
							remotePath = values[values.length-5];
						}

						localPath = "";
						localPathCntr = 0;
						int localLen = 0;
						if(values.length == 7){
							localLen = values.length-4;
						}
						else{
							localLen = values.length-5;
						}
						for(int i=2; i < localLen; i++) {
							localPath = localPath + values[i] + "\f";

						}
						if(values.length == 7){

							targetUserName = values[values.length-1];
						}
						else{
							targetUserName = values[values.length-2];
						}

						if(values.length == 7){
							fileover="N";
						}
						else{
							fileover=values[values.length-1];
						}

					}
					else if(strAction.equalsIgnoreCase("get") ){

						//password
						userPass = values[values.length-1];

						incrementalFull = values[values.length-2];

						if(incrementalFull.equals("incremental")) {
							incrementalFull = "incremental";
						}
						else if(incrementalFull.equals("full")) {
							incrementalFull = "false";
						} else {

							System.err.println(usage);
							System.exit(0);
						}

						token = new StringTokenizer(userPass, ":");

						if(token.countTokens() == 2) {
							userName = token.nextToken();
							userPass = token.nextToken();
						}
						else if((token.countTokens()) == 1) {
							userName = token.nextToken();
							// get the password from the passfile
							userPass = passFileObj.getFromFile(userName);
						}

						localPath = values[2];
						remotePath = "";
						for(int i=3; i < values.length-2; i++) {
							remotePath = remotePath + values[i] + "\f";
						}


					}

					String tmpStatus = "";

					try{
						tmpStatus = sendToServer(strAction, strAppName, localPath, remotePath, userName, userPass,incrementalFull,thresholdTime,targetUserName,fileover);

						// "OK" is normally the HTTP reason phrase of the last transfer connection,
						// or the literal returned when no transfer connection was opened; any
						// other non-empty text is logged as a transmission error.
						if(tmpStatus.equals("OK")){

							continue;
						}
						else if(tmpStatus.length() > 0){

							//append the status to log file...
							if(logfile != null){
								logfile.write("ERROR: " + new Date() + "\n" +
										"There was an error during transmission: '" +
										tmpStatus +
										"'.\n" + "\n\n");
								logfile.flush();
							}

						}
						else{

							if(logfile != null){
								logfile.write("ERROR: " + new Date() + "\n" +
										"Error: " + tmpStatus + "\n" + "\n\n");
								logfile.flush();
							}

						}

					}catch(Exception ex){

						if(logfile != null){
							logfile.write("ERROR: " + new Date() + "\n" +
									"Error communicating with server" + "\n" + "\n\n");
							logfile.flush();
						}

						System.err.println("Error communicating with server" + "\n");
						return;
					}


				}
				return;
			}


			try{
				// The single command's result is printed as well as logged, unlike batch results.
				outputStr = sendToServer(action, appName, localPath, remotePath, userName, userPass,incrementalFull,thresholdTime,targetUserName,fileover);
			}catch(Exception ex){

				if(logfile != null){
					logfile.write("ERROR: " + new Date() + "\n" +
							"Error communicating with server" + "\n" + "\n\n");
				}

				System.err.println("Error communicating with server" + "\n");
				return;
			}

			if(outputStr.equals("OK") ){

				System.out.println("File(s) transferred successfully.\n");
				return;

			} else if(outputStr.length() > 0)
			{
				if(logfile != null){
					logfile.write("ERROR: " + new Date() + "\n" +
							"There was an error during transmission: '" +
							outputStr +
							"'.\n" + "\n\n");
					logfile.flush();
				}

				System.out.println( "There was an error during transmission: '" +
						outputStr +
						"'.\n");
			}

			else {

				// add this entry to a error file
				if(logfile != null){
					logfile.write("ERROR: " + new Date() + "\n" + "Error: " + outputStr + "\n" + "\n\n");
					logfile.flush();
				}

				System.out.println("Error: " + outputStr + "\n");
			}

			return;

		}
		catch(Exception ex)
		{
			if (logfile != null) {
				logfile.write("ERROR: " + new Date() + "\n" +
						"Error: an error has occurred in the transfer program." + "\n" + "\n\n");
				logfile.flush();
			}

			System.out.println("Error: an error has occurred in the transfer program.");
			return;
		}

		finally {
			// Runs on every return from main; System.exit ends the JVM without running this block.
			if (logfile != null) {
				logfile.flush();
				logfile.close();
			}
		}
	}

	/**
	 * Builds "name=value&name=value" with each name and value URL-encoded by the platform-default
	 * URLEncoder.encode, e.g. a property x="a b" becomes "x=a+b"; pairs follow the order of
	 * propertyNames().
	 */
	private static String toEncodedString(Properties props)
	{
		StringBuffer sb = new StringBuffer();

		Enumeration names = props.propertyNames();

		while (names.hasMoreElements())
		{
			String name = (String)names.nextElement();
			String value = props.getProperty(name);

			sb.append(URLEncoder.encode(name) + "=" + URLEncoder.encode(value));

			// The '&' is added only while more names remain, so the result has no trailing
			// separator.
			if (names.hasMoreElements())
				sb.append("&");
		}

		return sb.toString();
	}


	/**
	 * Returns a status string rather than throwing: an error message, a per-operation refusal, or
	 * the response message of the last transfer connection; the outer catch turns any exception
	 * into a message that contains the exception text.
	 */
	private static String sendToServer(String action, String applicationName, String localPath,
						   String remotePath, String userName, String passPhrase,String incrementalFull,float purgePeriod,String targetUserName,String override)
		throws Exception
	{

		try {

			String method = action;

			// Incremental mode is true only for the exact string "incremental"; null or anything
			// else means full.
			boolean incremental;
			if(incrementalFull!=null)
			{
				if(incrementalFull.equals(
					"incremental"))
				{
					incremental = true;
				}
				else
				{
					incremental = false;
				}
			}

			else
			{
				incremental = false;
			}

			String outputStr = "";

			FileInputStream fr = null;
			BufferedInputStream markBr = null;
			// One 15000-byte buffer is reused for upload bodies, server replies, directory
			// listings and downloaded file contents.
			byte [] data = new byte[15000];
			HttpsURLConnection listCon = null;
			HttpsURLConnection markCon = null;
			con = null;
			InputStream markIn = null;

			String cookieHeader = "";
			//temp3 holds the directory listing and then the remote path of the file being downloaded
			String temp3 = "";

			StringBuffer outBuff = new StringBuffer();
			// The same boundary value must appear in the Content-Type header and in the
			// "--boundary" opening and "--boundary--" closing lines of the body.
			String boundary = "---------------------------7d2171e150196";
			String nl = "\r\n";

			// Overwrites the static userPass that authCola reads, so this must precede authCola;
			// for the user "u" and password "p", the bytes of "u:p" encode to "dTpw".
			userPass = userName + ":" + passPhrase;
			userPass = sft.encode(userPass.getBytes());

			targetUserPass = targetUserName;

			String url = "";
			// Get accepts one local path and put accepts one remote path; a form feed in the
			// single-valued side means several were given, and both actions use the DXfer
			// endpoint.
			if(method.equalsIgnoreCase("GET"))
			{
				if(localPath.indexOf("\f")!= -1)
				{
					return "For a GET operation, you can only specify one local location.";
				}
				//GET
				url = SERVLET_BASE + "/DXfer";
			} else if(method.equalsIgnoreCase("PUT"))
			{
				if(remotePath.indexOf("\f")!= -1)
				{
					return "For a PUT operation, you can only specify one remote location.";

				}

				//PUT
				url = SERVLET_BASE + "/DXfer";

			} else
			{
				return "Invalid method: must be GET or PUT.";
			}

			// Login must succeed before any transfer; it also refreshes smCookies, which every
			// following request sends.
			outputStr = authCola(url);
			if(!"OK".equals(outputStr)) {
				//the authentication did not succeed
				return outputStr;
			}

			// Strips one trailing slash or backslash, e.g. "out/" becomes "out"; get paths end in
			// "\f", so only put remote paths are changed here.
			if(!remotePath.equals("\\\f")
				&& !remotePath.equals("/\f")
				&& remotePath.length() > 0
				&& (remotePath.charAt(remotePath.length() - 1) == '\\' || remotePath.charAt(remotePath.length() - 1) == '/'))
			{
				remotePath = remotePath.substring(0, remotePath.length() - 1);
			}

			// Strips one leading slash, e.g. put "/out" becomes "out" and get "/dir\f" becomes
			// "dir\f"; a put remote of "/" has already become "" and is left as is.
			if(!remotePath.equals("\\\f")
				&& !remotePath.equals("/\f")
				&& remotePath.length() > 0
				&& (remotePath.charAt(0) == '\\' || remotePath.charAt(0) == '/'))
			{
				remotePath = remotePath.substring(1, remotePath.length());
			}

			if(method.equalsIgnoreCase("PUT")) {

				//write to a file
				if(logfile != null){
					logfile.write("Starting file upload: " + new Date() + "\n");
					logfile.flush();
				}

				// Counts files the server acknowledged with a byte count; it is reported after the
				// loop.
				int fCount = 0;
				int directoryFoundAt = -1;
				//check to see if files are there
				StringTokenizer st = new StringTokenizer(localPath, "\f");

				Vector collVector = new Vector();
				//files skipped because of a single quote in the name
				Vector quoteFiles = new Vector();
				String[] localPathCpy = null;

				// Holds each given local directory without its trailing separator, so file paths
				// found under it can be made relative; slots for non-directory arguments stay
				// null, and the null ends the root search.
				localPathCpy = new String[st.countTokens()];
				int ctr = 0;
				directoryFoundAt = -1;

				while(st.hasMoreTokens()) {

					String tmpPath = st.nextToken();
					File tmpFile = new File(tmpPath);
					if(tmpFile.isDirectory()) {

						if(tmpPath.endsWith(File.separator)) {
							localPathCpy[ctr++] = tmpPath.substring(0,tmpPath.length()-1);
						} else {
							localPathCpy[ctr++] = tmpPath;
						}
					}
					collVector.add(tmpPath);

				}

				// Works through a mutable list: a directory is removed and replaced by its
				// entries, and the previous() call after each add() places the cursor so the new
				// entries come next, last listed first, before the remaining arguments.
				for(ListIterator iter = collVector.listIterator(); iter.hasNext();) {

					// Closes any stream left from the previous pass before fr is reused.
					if(fr != null) {fr.close();}
					directoryFoundAt = -1;
					String tempStr = (String)iter.next();
					// Paths containing a single quote are set aside, not uploaded, and listed
					// after the loop.
					if (tempStr.indexOf("'") != -1) {
						quoteFiles.add(tempStr);
						continue;
					}

					String tempDirPath = tempStr;
					String tempRelativeDirPath = "";
					int localDirFoundAt = 0;

					File f = null;
					try{
						f = new File(tempDirPath);
					}catch(Exception e){
						return "Error opening local file.";
					}
					//check to see if the file exists
					if(!(f.exists())){

						// Output goes to the console when the run is interactive or no log is
						// open, and to the log whenever one is open.
						if(!batchMode || logfile==null)		//for display on stdout and logfile from batch transmission
						{
							System.out.println(tempStr + ": local file does not exist.");
						}

						if(logfile!=null)
						{
							logfile.write(tempStr + ": local file does not exist.\n");
						}

						iter.remove();
						continue;
					}
					//check to see if it is a file or a directory
					if(f.isDirectory()){

						iter.remove();
						//queue the directory's entries in place of the directory itself
						File[] listF = f.listFiles();
						for(int j=0; j < listF.length; j++){
							iter.add(listF[j].getPath());
							iter.previous();
						} // for
						continue;
					} // if

					fr = new FileInputStream(f);

					//find the deepest given local directory that contains this file
					for(int j=0; j<localPathCpy.length; j++){

						if(localPathCpy[j] == null) { break; }
						if(tempStr.lastIndexOf(localPathCpy[j]) > directoryFoundAt){
							directoryFoundAt = tempStr.lastIndexOf(localPathCpy[j]);
							localDirFoundAt = j;

						}
					}

					// The bare file name after the last separator, e.g. "/src/a/b.txt" gives
					// "b.txt".
					String reqdName = tempStr.substring((tempStr.lastIndexOf(File.separatorChar)+1));

					if(directoryFoundAt != -1) {

						// Takes the text between the root and the file's parent directory: with
						// the root "/src" and the file "/src/a/b.txt" this is substring(4, 6) =
						// "/a"; a file directly under the root gives "", which becomes the
						// separator alone and is cleared below.
						tempRelativeDirPath = tempStr.substring(localPathCpy[localDirFoundAt].length(), (tempStr.lastIndexOf(File.separatorChar)) );

						if(!(tempRelativeDirPath.startsWith(File.separator))){
							tempRelativeDirPath=File.separator + tempRelativeDirPath;
						}

					}

					if(tempRelativeDirPath.equals(File.separator)){
						tempRelativeDirPath = "";
					}

					// With no remote path, the leading separator is dropped so the server gets "a"
					// rather than "/a".
					if(remotePath.length() == 0 && tempRelativeDirPath.startsWith(File.separator)){
						tempRelativeDirPath = tempRelativeDirPath.substring(1);
					}

					cookieHeader = "";
					for(int i=0; i<smCookies.size(); i++) {

						if(cookieHeader.length() == 0) {
							cookieHeader = (String)smCookies.get(i);

						} else {

							cookieHeader = cookieHeader + ";" + (String)smCookies.get(i);
						}
					}

					// Each file is sent on its own POST connection, with its headers built afresh.
					con = (HttpsURLConnection) new URL(url).openConnection();

					con.setInstanceFollowRedirects(true);
					con.setDoOutput(true);
					con.setDoInput(true);

					con.setRequestMethod("POST");

					con.setUseCaches(true);

					//set the headers
					con.setRequestProperty ( "Cookie", cookieHeader);
					con.setRequestProperty ("xfer_app_name", applicationName);
					con.setRequestProperty ("xfer_separator", File.separator);
					con.setRequestProperty ("xfer_user", userName);
					con.setRequestProperty ("PRAGMA", "no-cache");
					con.setRequestProperty ("CACHE-CONTROL", "max-stale=0");
					con.setRequestProperty ("ACCEPT-LANGUAGE", "en-us");
					con.setRequestProperty ("USER-AGENT", "ExampleSFTClient");

					con.setRequestProperty ("Authorization", "Basic " + userPass );

					con.setRequestProperty ("xfer_file_name", reqdName);
					// The remote path and the relative path are concatenated with the local
					// separator, e.g. "out" + "/a" gives "out/a"; xfer_separator tells the server
					// which separator that is.
					con.setRequestProperty ("xfer_remote_dir", remotePath + tempRelativeDirPath);
					// Sent as Java's float text, so 30 becomes "30.0".
					con.setRequestProperty ("xfer_purge_per", String.valueOf(purgePeriod));

					con.setRequestProperty ("xfer_targetuser", targetUserName);		//user name of person to whom file is to be sent
					con.setRequestProperty ("xfer_fileoverwrite", override); //Indicates if file overwrite can be done

					con.setRequestProperty ("CONTENT-TYPE", "multipart/form-data;boundary="+ boundary);


					outBuff.delete(0,outBuff.length());
					outBuff.append("--" + boundary + nl);
					outBuff.append("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"" + reqdName + "\"" + nl);
					outBuff.append("Content-Type: application/octet-stream"+ nl + nl );

					int bytesRead=0;
					DataOutputStream wr;

					// getOutputStream opens the connection and runs the TLS handshake; a failure
					// there ends the whole put with the certificate message.
					try{

						wr = new DataOutputStream(con.getOutputStream());

					}
					catch(Exception io){
						io.printStackTrace();
						fr.close();
						return "SSL communication error.  The server's SSL certificate may be invalid.";
					}

					// Writes the part header, then the file in chunks of up to 15000 bytes, each
					// flushed, then the closing boundary.
					wr.writeBytes(outBuff.toString());
					while((bytesRead = fr.read(data, 0, data.length)) != -1){
						wr.write(data, 0, bytesRead);
						wr.flush();
					}
					outBuff.delete(0,outBuff.length());
					outBuff.append(nl + "--" + boundary + "--" + nl + nl);
					wr.writeBytes(outBuff.toString());
					wr.flush();
					wr.close();
					fr.close();


					// An IOException on reading the reply, for example an HTTP error status,
					// reports the file and moves on, leaving it in the list; any other exception
					// ends the put with the response message or the exception text.
					InputStream is;
					try{

						is = new DataInputStream(con.getInputStream());

					}
					catch(IOException ie){

						System.out.println( reqdName +
								" : File might be currupted.  Please try again.");

						if(logfile!=null)
						{

							logfile.write( reqdName +
									" : File might be currupted.  Please try again.\n");
						}

						continue;
					}catch(Exception ex){

						ex.printStackTrace();
						if(con.getResponseCode() != 200){
							return con.getResponseMessage();
						}
						else{
							return ex.getMessage();
						}
					}
					// The whole reply is collected as text and checked for the server's status
					// markers below.
					BufferedInputStream br = new BufferedInputStream(is);
					String serverValue = "";
					int bytesReceived = 0;
					while ((bytesReceived = br.read(data, 0, data.length)) != -1) {
						serverValue = serverValue + new String(data, 0, bytesReceived);
					}

					// Markers are tested in order; "sft.client:unspecifieddberror" must be tested
					// before "sft.client:unspecified" because the shorter marker is a prefix of it
					// and would also match.
					if(serverValue.indexOf("sft.client:duplicatefile") != -1){

						if(!batchMode || logfile==null) {		//for display on stdout and logfile from batch transmission
							System.out.println( reqdName +
									" : Duplicate file found.  Cannot overwrite.");

						}

						if(logfile!=null) {
							logfile.write( reqdName +
									" : Duplicate file found.  Cannot overwrite.\n");
						}

						iter.remove();
						is.close();
						continue;

					} else if(serverValue.indexOf("sft.client:inactivetargetuser") != -1){

						if(!batchMode || logfile==null) {		//for display on stdout and logfile from batch transmission
							System.out.println("Target user is invalid or not an active user, please select a different user.");
						}

						if(logfile!=null) {
							logfile.write("Target user is invalid or not an active user, please select a different user.\n");
						}

						iter.remove();
						is.close();
						return "Target user is invalid or not an active user, please select a different user.";

					} else if(serverValue.indexOf("sft.client:notpresentinldap") != -1){

						if(!batchMode || logfile==null) {		//for display on stdout and logfile from batch transmission
							System.out.println("Target user is invalid or not an active user, please select a different user.");
						}

						if(logfile!=null) {
							logfile.write("Target user is invalid or not an active user, please select a different user. \n");
						}

						iter.remove();
						is.close();
						return "Target user is invalid or not an active user, please select a different user.";

					} else if(serverValue.indexOf("sft.client:physicalwritingerror") != -1){

						if(!batchMode || logfile==null) {		//for display on stdout and logfile from batch transmission

							System.out.println( reqdName +
									" :An unspecified error has occurred while uploading this file(Physically writting error). Please try again.");
						}

						if(logfile!=null) {
							logfile.write( reqdName +
									" : An unspecified error has occurred while uploading this file(Physically writting error). Please try again.\n");
						}

						iter.remove();
						is.close();
						continue;
					} else if(serverValue.indexOf("sft.client:unspecifieddberror") != -1){

						if(!batchMode || logfile==null) {		//for display on stdout and logfile from batch transmission

							System.out.println( reqdName +
									" :An unspecified error has occurred while uploading this file(database insertion error). Please try again.");
						}

						if(logfile!=null) {
							logfile.write( reqdName +
									" : An unspecified error has occurred while uploading this file(database insertion error). Please try again.\n");
						}

						iter.remove();
						is.close();
						continue;
					} else if(serverValue.indexOf("sft.client:unspecified") != -1){

						if(!batchMode || logfile==null) {		//for display on stdout and logfile from batch transmission

							System.out.println( reqdName +
									" :An unspecified error has occurred while uploading this file. Please try again.");
						}

						if(logfile!=null) {
							logfile.write( reqdName +
									" : An unspecified error has occurred while uploading this file. Please try again.\n");
						}

						iter.remove();
						is.close();
						continue;

					} else if(serverValue.indexOf("sft.client:quotafull") != -1){

						if(!batchMode || logfile==null) {
							System.out.println("This application's disk quota has been filled.  Cannot upload.");
						}

						if(logfile!=null) {
							logfile.write("This application's disk quota has been filled.  Cannot upload.\n");
						}

						iter.remove();
						is.close();
						continue;

					}

					is.close();
					//the server answers with the number of bytes it stored
					long newFileSize = Long.parseLong(0 + serverValue);

					if(!batchMode || logfile==null)		//for display on stdout and logfile from batch transmission

						System.out.println(tempStr);

					if(logfile!=null) {

						logfile.write(tempStr);
						logfile.write("  (");
						logfile.write(String.valueOf(newFileSize)
								+ " of " + String.valueOf(f.length()) + " bytes)\n");

					}

					fCount++;
					// con still references this connection after disconnect, and its response
					// message becomes the put's result.
					con.disconnect();

				} // for

				if(logfile != null){
					logfile.write("Ending file upload: " + new Date() + "\n");

				}

				if(!batchMode || logfile==null)		//for display on stdout and logfile from batch transmission

					System.out.println( fCount +" file(s) uploaded." +  "\n" );

				if(logfile!=null)
				{

					logfile.write(fCount+ " file(s) uploaded." + "\n" + "\n\n");
					logfile.flush();

				}


				if( quoteFiles.size() != 0 )
				{

					if(logfile!=null)
					{

						logfile.write( "Following file(s) not uploaded due to Single Quote in file name." + "\n");
						logfile.flush();

					}

					int sq=0;
					Iterator itr = quoteFiles.iterator();
					// This list is always printed to the console, whatever the batch mode.
					System.out.println( "Following file(s) not uploaded due to Single Quote in file name." + "\n");

					while (itr.hasNext())
					{

						String name = (String)itr.next();
						System.out.println(name);
						if(logfile!=null)
						{
							logfile.write(name + "\n");
							logfile.flush();
						}
						sq++;

					} // while

					if(logfile!=null)
					{

						logfile.write( sq + " file(s) not uploaded." +  "\n\n\n");
						logfile.flush();

					}

					if(!batchMode || logfile==null)		//for display on stdout and logfile from batch transmission

						System.out.println( sq+" file(s) not uploaded." +  "\n");
				} //if

			}else{

				// GET: list the remote directories and download each listed file

				int filesDownloaded = 0;

				try{

					if(logfile != null){
						logfile.write("Starting file download: " + new Date() + "\n");

					}

					// Each "\f"-separated remote directory is listed through dirList2, and every
					// file in that listing is downloaded.
					StringTokenizer st = new StringTokenizer(remotePath, "\f");

					// The app name is UTF-8 URL-encoded, and inc carries true or false.
					String dirListUrlBase = SERVLET_BASE + "/dirList2?appname="+URLEncoder.encode(applicationName, "UTF-8")+"&inc="+incremental;
					if(logfile != null){
						logfile.write("I have got following: "+applicationName + " Inc is "+incremental);
					}

					// Maps each downloaded remote path to "yes" or "no"; it grows across the whole
					// call and is sent in full with every mark request.
					HashMap  listFiles=new HashMap();

					while(st.hasMoreTokens()) {

						String tempStr = st.nextToken();
						int errorCode = 0;

						// Backslashes become slashes, and "/" alone stands for the root, which is
						// sent as an empty remotedir.
						tempStr = tempStr.replace('\\', '/');

						if(tempStr.equals("/")) {
							tempStr = "";
						}
						String dirListUrl = dirListUrlBase + "&remotedir=" + URLEncoder.encode(tempStr, "UTF-8");
						if(logfile != null){
							logfile.write("dirListUrlBase: "+dirListUrl+"\n");
						}

						InputStream dirList_in;
						BufferedInputStream br;
						try {
							listCon = (HttpsURLConnection) new URL(dirListUrl).openConnection();
							String sessionCookie = "";

							for(int i=0; i<smCookies.size(); i++) {

								if(sessionCookie.length() == 0) {
									sessionCookie = (String)smCookies.get(i);
								} else {
									sessionCookie = sessionCookie + ";" + (String)smCookies.get(i);
								}
							}

							listCon.setRequestProperty ("Cookie", sessionCookie);
							listCon.setRequestProperty ("Authorization", "Basic " + userPass );
							listCon.setDoOutput(true);

							dirList_in = listCon.getInputStream();

							br = new BufferedInputStream(dirList_in);

							int j=0;
							// temp3 still holds the last downloaded path, so each listing starts empty.
							temp3 = "";
							while ((j = br.read(data, 0, data.length)) != -1) {
								temp3 = temp3 + new String(data, 0, j);
							}

							if(br != null)
							{
								br.close();
							}

						} catch(Exception ex) {

							// Reading the code from listCon after a failure can itself throw; any
							// directory that cannot be listed is skipped.
							if(listCon.getResponseCode() == 500) {

								if(logfile!=null) {

									logfile.write("Server responded: "+listCon.getResponseMessage()+"\n");

								}
								continue;

							} else {
								// remote directory not found
								if(logfile!=null) {

									logfile.write("Remote path is invalid: " + tempStr + "\n");
								}
								continue;
							}

						}

						StringTokenizer st2 = new StringTokenizer(temp3, "\n");
						int counter = st2.countTokens();
						// The condition reduces to "not batch mode and a log is open", so an empty
						// listing is logged only in that case.
						if ((!st2.hasMoreTokens()) && ((!batchMode || logfile==null)) && (logfile!=null))
						{

							logfile.write("ERROR: Remote file not found: '" +
									tempStr + "'" + "\n\n");

						}

						while(st2.hasMoreTokens()) {

							//each listing line is "<remote path>:<size>"
							String nextToken = st2.nextToken();
							// For the line "app/dirA/x.txt:42" and the requested directory "dirA",
							// expectedLen is 42 and temp3 becomes "dirA/x.txt"; for the root,
							// indexOf("") is 0, so the whole path before the last ':' is used.
							long expectedLen = Long.parseLong(nextToken.substring(nextToken.lastIndexOf(":") + 1));
							temp3 = nextToken.substring(nextToken.indexOf(tempStr), nextToken.lastIndexOf(":"));

							// The download request names the file in xfer_remote_dir and is marked
							// with xfer_clientdownload; inc repeats the mode.
							String downloadUrl = url + "?inc="+incremental;

							con = (HttpsURLConnection) new URL(downloadUrl).openConnection();

							cookieHeader = "";

							for(int i=0; i<smCookies.size(); i++) {

								if(cookieHeader.length() == 0) {
									cookieHeader = (String)smCookies.get(i);
								}
								else
								{

									cookieHeader = cookieHeader + ";" + (String)smCookies.get(i);
								}
							}


							con.setRequestProperty ( "Cookie", cookieHeader);

							//set the headers
							con.setRequestProperty ("xfer_app_name", applicationName);
							con.setRequestProperty ("xfer_separator", File.separator);
							con.setRequestProperty ("xfer_user", userName);
							con.setRequestProperty ("PRAGMA", "no-cache");
							con.setRequestProperty ("CACHE-CONTROL", "max-stale=0");
							con.setRequestProperty ("ACCEPT-LANGUAGE", "en-us");
							con.setRequestProperty ("USER-AGENT", "ExampleSFTClient");

							con.setRequestProperty ("Authorization", "Basic " + userPass );

							con.setRequestProperty ("xfer_remote_dir", temp3);
							con.setRequestProperty ("xfer_clientdownload", "yes");

							File f = new File(localPath);

							//several files can only be stored into an existing directory
							if(counter > 1 && f.exists() == false){
								con.disconnect();
								return "Local directory does not exist.";

							}

							if(counter > 1 && !f.isDirectory()) {
								System.out.println(" Multiple files returned; please specify"
										+ " a directory instead of a file." +
										"   : .....16 : " +
										localPath);

								con.disconnect();
								return "Multiple files returned; please specify a directory instead of a file.";

							}


							// A directory, or a path ending in the separator, receives
							// localPath/temp3; any other path is written to directly as a single
							// file.
							if(f.isDirectory() || localPath.charAt(localPath.length()-1) == File.separatorChar){

								File target = new File(localPath +File.separator + temp3);
								// Listed paths whose canonical form falls outside localPath are
								// skipped, e.g. "/dl" with "../x" resolves to "/x" and is not
								// written.
								if(!isInsideDirectory(new File(localPath), target)) {
									if(!batchMode || logfile==null) {
										System.out.println( "Error opening local file: The file could not be created: " +
												"'" + target + "'" + "\n\n");
									}

									if(logfile!=null)
									{
										logfile.write( "Error opening local file: The file could not be created: " +
												"'" + target + "'" + "\n\n");

									}
									con.disconnect();
									continue;
								}

								// Create the directory first
								if(temp3.lastIndexOf("/") != -1){
									String dirToCreate = localPath
										+ File.separator
										+ temp3.substring(0, temp3.lastIndexOf("/"));
									new File(dirToCreate).mkdirs();
								}


								f = target;
							}

							BufferedOutputStream bor;
							try{

								// Creating the stream creates or truncates the local file before
								// any data arrives.
								bor = new BufferedOutputStream(new FileOutputStream(f));

							}
							catch(SecurityException e){

								if(!batchMode || logfile==null){

									System.out.println( "Error opening local file: " +
											"The file already exists and cannot be overwritten: " +
											"'" + f + "'" + "\n\n");
								}

								if(logfile!=null)
								{

									logfile.write( "ERROR: Error opening local file: " +
											"The file already exists and cannot be overwritten: " +
											"'" + f + "'" + "\n\n");

								}

								con.disconnect();
								continue;

							}
							catch(FileNotFoundException n) {
								if(!batchMode || logfile==null) {
									System.out.println( "Error opening local file: The file could not be created: " +
											"'" + f + "'" + "\n\n");
								}

								if(logfile!=null)
								{
									logfile.write( "Error opening local file: The file could not be created: " +
											"'" + f + "'" + "\n\n");

								}
								con.disconnect();
								continue;

							}

							try {

								try {

									// The listing stream was already read to the end; dirList_in
									// and br are reused for the file body.
									if(dirList_in != null){
										dirList_in.close();
									}
									dirList_in = con.getInputStream();
									br = new BufferedInputStream(dirList_in);
								}
								catch(IOException k) {

									// A zero-length remote file still counts, because the local
									// file was already created empty when the output stream was
									// opened.
									if(expectedLen != 0){
										if(!batchMode || logfile==null)
										{
											System.out.println( "Error retrieving file from server: " +
													temp3 +
													"\n\n");
										}

										if(logfile!=null)
										{

											logfile.write( "ERROR: Error retrieving file from server: " +
													temp3 +
													"\n\n");
										}
									}

									//an empty remote file counts as downloaded
									else{

										filesDownloaded++;

										if(!batchMode || logfile==null)
										{
											System.out.println(temp3);
										}

										if(logfile!=null)
										{
											logfile.write(temp3);
											logfile.write("  (");
											logfile.write(String.valueOf(f.length()) + " of " + expectedLen + " bytes)\n");
										}

									}

									con.disconnect();

									if (bor != null) {
										bor.close();
									}

									if (br != null) {
										br.close();
									}

									continue;

								}

								int bytesRead=0;
								while((bytesRead = br.read(data, 0,data.length)) != -1){
									bor.write(data, 0, bytesRead);
								}

								// Only batch mode is checked here, so the name is printed whenever
								// the run is interactive.
								if(!batchMode) {
									System.out.println(temp3);
								}


								if (br != null) {
									br.close();
								}


								if (bor != null) {
									bor.close();
								}

								if(logfile!=null)
								{
									logfile.write(temp3);
									logfile.write("  (");
									logfile.write(String.valueOf(f.length()) + " of " + expectedLen + " bytes)\n");
									logfile.flush();
								}

								filesDownloaded++;


								// After each download, a fresh authCola round replaces smCookies,
								// and a mark request is then sent with this file's flag and the
								// whole map as text, e.g. "{dirA/x.txt=yes}".
								try{

									//for updating Mark download flag
									String downRows = "null";

									// The mark flag is "yes" only when the written file's length
									// matches the size from the listing; listFiles accumulates
									// every file's flag and is sent as a whole each time.
									if(expectedLen == f.length())
									{
										downRows="yes";
										listFiles.put(temp3,downRows);
									}else{
										downRows="no";
										listFiles.put(temp3,downRows);
									}

									if(markCon != null){

										markCon.disconnect();
									}

									String tmp;
									// A failed re-login ends the whole get with authCola's
									// message, even though the file is already saved and counted.
									if( (tmp = authCola(url)).equals("OK"))
									{

										markCon = (HttpsURLConnection) new URL(url).openConnection();
									}
									else
									{
										return tmp;
									}

									cookieHeader = "";
									for(int i=0; i<smCookies.size(); i++) {

										if(cookieHeader.length() == 0) {
											cookieHeader = (String)smCookies.get(i);
										}
										else {
											cookieHeader = cookieHeader + ";" + (String)smCookies.get(i);
										}

									}

									markCon.setRequestProperty ( "Cookie", cookieHeader);
									markCon.setRequestProperty ( "Authorization", "Basic " + userPass );

									markCon.setRequestProperty ("xfer_app_name", applicationName);
									markCon.setRequestProperty ("xfer_separator", File.separator);

									markCon.setRequestProperty ("xfer_user", userName);
									markCon.setRequestProperty ("PRAGMA", "no-cache");
									markCon.setRequestProperty ("CACHE-CONTROL", "max-stale=0");
									markCon.setRequestProperty ("ACCEPT-LANGUAGE", "en-us");
									markCon.setRequestProperty ("USER-AGENT", "ExampleSFTClient");

									markCon.setRequestProperty("xfer_remote_dir",temp3);
									markCon.setRequestProperty ("xfer_markdownload", "yes");
									markCon.setRequestProperty ("xfer_listfilesmap",listFiles.toString());
									markCon.setRequestProperty ("xfer_downloadflag",downRows);
									markCon.setDoOutput(true);

									// getInputStream sends the mark request; the reply body is not
									// read before the finally block closes it.
									markIn=markCon.getInputStream();

									markBr = new BufferedInputStream(markIn);

								}catch(IOException mark) {

									System.out.println("An Exception has occured while setting the Mark download flag for the file11 IOEX:: -->" + mark.getMessage());
									mark.printStackTrace();
								}
								catch(Exception ex) {
									System.out.println("An Exception has occured while setting the Mark download flag for the file -->" + ex.getMessage());
									ex.printStackTrace();
								}
								finally
								{
									if(markIn != null) {
										markIn.close();
									}
									if(markBr != null) {
										markBr.close();
									}
									if(markCon != null) {
										markCon.disconnect();
									}
								}

							}catch(Exception writeError)
							{
								try {
									bor.close();
								} catch(IOException closeFailed) {
								}
								if(!batchMode || logfile==null)
								{
									System.out.println( "Error writing to local file: " +
											"'" + f + "'" + "\n\n");

								}

								if(logfile!=null) {
									logfile.write( "ERROR: Error writing to local file: " +
											"'" + f + "'" + "\n\n");

								}


							}

						}

					}
				}

				catch(Exception xe)
				{
					return "Error while retrieving file list from server.";

				}


				if(logfile != null){
					logfile.write("Ending file download: " + new Date() + "\n");

				}

				outputStr = String.valueOf(filesDownloaded);

				if(!batchMode || logfile==null) {		//for display on stdout and logfile from batch transmission

					System.out.println(outputStr + " files downloaded.\n");
				}

				if(logfile!=null) {

					logfile.write(outputStr + " files downloaded.\n" + "\n\n");
					logfile.flush();
				}

			}

			if( con != null ) {

				// When a transfer connection was opened, its HTTP reason phrase, typically "OK"
				// for status 200, becomes the result that main compares with "OK".
				return con.getResponseMessage();


			} else {

				return "OK";

			}

		}

		catch(Exception e) {
			e.printStackTrace();
			return "An error has occurred while communicating with the server (" + e.getMessage() + ")";

		}


	}


	/**
	 * Returns true only if the target resolves strictly below base: both paths are made canonical,
	 * removing "." and ".." segments, and base gets a trailing separator, so "/dl2/x" does not
	 * match "/dl" and base itself does not match.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}


	/**
	 * Standard Base64 with '=' padding and lineLength deciding line breaks; the output length is
	 * ((n+2)/3)*4, e.g. 5 bytes give 8 characters, and a result whose length differs from that
	 * estimate returns null.
	 */
	public static String encode(byte[] in) {
		int ibitWorkSpace = 0;
		int iLen = in.length;
		int lineLen = lineLength;
		int oLen = ((iLen+2)/3)*4;
		int lines = 0;

		// Estimate lines
		if (lineLen != 0) {
			// Counts the separators needed, e.g. lineLen 76 and oLen 100 give (100+75)/76 - 1 = 1
			// separator.
			int lines_count = (oLen + lineLen-1) / lineLen - 1;
			if (lines_count > 0) {
				lines = lines_count;
				oLen += lines * lineSeparator.length();
			}
		}

		StringBuffer ret = new StringBuffer(oLen);
		int linePos = 0;
		int i4 = 0 ;
		int iLen2 = iLen/3*3;
		int left2 = iLen - iLen2;

		for ( ; i4<iLen2 ; i4+=3) {
			linePos += 4;
			// With lineLen 0 this test is true after every group, but no separator is appended and
			// linePos just resets.
			if (linePos > lineLen) {
				if (lineLen != 0)
					ret.append(lineSeparator);
				linePos = 4;
			}

			// Packs three bytes into 24 bits; the &0xFF masks undo the sign extension of negative
			// Java bytes before the four 6-bit groups are taken.
			ibitWorkSpace = ((in[i4]&0xFF)<<8 | (in[i4+1]&0xFF))<<8 | (in[i4+2]&0xFF);
			ret.append(valueToChar[(ibitWorkSpace >>> 18) & 0x3f]);
			ret.append(valueToChar[(ibitWorkSpace >>> 12) & 0x3f]);
			ret.append(valueToChar[(ibitWorkSpace >>> 6) & 0x3f]);
			ret.append(valueToChar[ibitWorkSpace & 0x3f]);
		}

		switch(left2) {
			case 1:
				linePos += 4;
				if (linePos > lineLen) {
					if (lineLen != 0)
						ret.append(lineSeparator);
					linePos = 4;
				}

				// A single trailing byte is encoded as a zero-padded triple and cut to two
				// characters, e.g. 'u' gives "dQAA", then "dQ" + "==".
				ret.append(encode(new byte[] {in[i4],0,0}).substring(0,2));
				ret.append("==");
				break;

			case 2:
				linePos += 4;
				if (linePos > lineLen) {
					if (lineLen != 0)
						ret.append(lineSeparator);
					linePos = 4;
				}

				// Two trailing bytes keep three characters of their zero-padded triple plus one
				// '='.
				ret.append(encode(new byte[] {in[i4], in[i4+1], 0}).substring(0,3));
				ret.append("=");
				break;
		}

		// Confirm the actual length
		if (oLen != ret.length()){
			return null;
		}
		return ret.toString();
	}


	/**
	 * Returns "OK" or an error message: a first POST without credentials must return status 401
	 * with a WWW-Authenticate header starting with "basic", then a GET carrying the cookies and
	 * the static userPass must return anything other than 401.
	 */
	public static String authCola(String urlString)
	{

		// authentication variables
		HttpsURLConnection firstCon=null,secondCon = null;

		try {
			URL getUrl = new URL(urlString);

			//first request: collect the session cookies and check that basic authentication is requested
			firstCon = (HttpsURLConnection) getUrl.openConnection();
			firstCon.setDoOutput(true);
			firstCon.setDoInput(true);

			firstCon.setRequestMethod("POST");

			firstCon.setUseCaches(true);

			firstCon.setRequestProperty("USER-AGENT", "ExampleSFTClient");

			// Reading a header makes the request; a null status line means no response was
			// obtained.
			if(firstCon.getHeaderField(0) == null){

				return "Error: the server's certificate is invalid or expired, or a connection to the " +
						"server could not be made (Error-sft-00).";
			}

			firstCon.getHeaderField("Set-Cookie");
			// A new vector replaces the old one, so cookies from earlier logins are dropped; only
			// header indexes 0 to 19 are scanned for Set-Cookie.
			smCookies = new Vector();
			for(int field=0; field<20; field++){

				if(firstCon.getHeaderFieldKey(field) != null
					&& firstCon.getHeaderFieldKey(field).equalsIgnoreCase("set-cookie"))
				{
					smCookies.addElement(firstCon.getHeaderField(field));
				}
			}
			if(firstCon.getHeaderField(0) == null){

				return "Error: the server's certificate is invalid or expired, or a connection to the " +
						"server could not be made (Error-sft-01).";
			}

			// An absent WWW-Authenticate header makes toLowerCase throw, and the catch returns the
			// generic HTTPS error.
			if(!firstCon.getHeaderField("WWW-authenticate").toLowerCase().startsWith("basic")){

				return "Error: the server's certificate is invalid or expired, or a connection to the " +
						"server could not be made (Error-sft-02).";
			}

			if(firstCon.getResponseCode() != 401){

				return "Error: the server's certificate is invalid or expired, or a connection to the " +
						"server could not be made. (Error-sft-03)";

			}

			String sessionCookie = "";
			for(int i=0; i<smCookies.size(); i++) {

				if(sessionCookie.length() == 0) {
					sessionCookie = (String)smCookies.get(i);
				}
				else
				{
					sessionCookie = sessionCookie + ";" + (String)smCookies.get(i);
				}
			}

			//second request: send the credentials
			secondCon = (HttpsURLConnection) new URL(urlString).openConnection();

			secondCon.setRequestProperty("Cookie", sessionCookie);
			secondCon.setRequestProperty("Authorization", "Basic " + userPass);
			secondCon.setInstanceFollowRedirects(true);
			secondCon.setRequestProperty("USER-AGENT", "ExampleSFTClient");

			secondCon.setDoOutput(true);
			secondCon.setDoInput(true);

			secondCon.setRequestMethod("GET");

			// Cookies from the credentialed response replace those from the first; if it sets
			// none, later requests send an empty Cookie header.
			smCookies.clear();
			for(int field=0; field<20; field++){

				if(secondCon.getHeaderFieldKey(field) != null
					&& secondCon.getHeaderFieldKey(field).equalsIgnoreCase("set-cookie"))
				{
					smCookies.addElement(secondCon.getHeaderField(field));
				}
			}

			if(secondCon.getHeaderField(0) == null){

				return "Error: the server's certificate is invalid or expired, or a connection to the " +
						"server could not be made. (Error-sft-04)";
			}

			// Only 401 counts as failure here; any other status is accepted as a successful login.
			if(secondCon.getResponseCode() == 401)
			{
				return "Incorrect username/password combination.";
			}

			return "OK";

		}
		catch(Exception e)
		{
			String errorMessage = "Error connecting to server via HTTPS.";
			System.out.println(errorMessage);
			e.printStackTrace();
			return errorMessage;
		}

		finally {
			// Both connections are disconnected on every path out of the method, including the
			// early error returns.
			if(secondCon != null)
			{
				secondCon.disconnect();
			}

			if(firstCon != null)
			{
				firstCon.disconnect();
			}
		}

	}
}
