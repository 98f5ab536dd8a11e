/*
 * Registers the application's user-facing texts in the given string table, each under a numeric
 * id. They cover a generic error title, a common service error, licence registration failures and
 * prompts, and the messages shown once a key is issued or the trial ends. Registration order does
 * not follow id order.
 */
package unnamed;

public final class ErrorMessages 
{
	public static void registerMessages(StringTable stringTable)
	{
		stringTable.addString(1,	 			"Error");		
		
		// Long texts are split across concatenated literals that Java joins into one constant
		// string at compile time.
		stringTable.addString(1010,"Invalid email address. Your email address must be supplied so that " +
				"we can issue the correct licence key or send you a trial key");
		
		// Common errors
		stringTable.addString(10, "Service unavailable, please try later");
		
		stringTable.addString(32,			"Registration failed to process your details, please contact vendor");

		// Registration (key issue)
		stringTable.addString(3207,		"Network access permission was denied. We can not issue " +
				"licence keys directly to your phone, without network access. You may send a request by email instead."); 
		stringTable.addString(3251,		"Temporary licence key issued");
		
		stringTable.addString(3201,	"Licence has expired or has been installed on another device, please contact vendor");
		stringTable.addString(3204,		"Bad licence code");
		stringTable.addString(3205,"Missing purchase reference");
		stringTable.addString(3252,	"A temporary licence has already been issued");
		stringTable.addString(3203,			"Registration for this product is not possible, please contact vendor");
		stringTable.addString(3202,	"Email address must be the same as that used for purchase");
		
		stringTable.addString(3208, "Invalid Phone Code");
		
		// Ids 3260 to 3263 and 3253 are sentence fragments, such as one starting with "and" and
		// one ending in "at", rather than whole messages.
		stringTable.addString(3260,				"Please enter your email address");
		stringTable.addString(3253,				"and your Purchase Reference.");		
		stringTable.addString(3261,				"if you would like a trial key to be sent to you");
		stringTable.addString(3263,				"Press OK to register anonymously for a free trial");
		stringTable.addString(3262,				"You can also request a key at");
		
		stringTable.addString(3254,"Full licences can be purchased from");
		
		stringTable.addString(3255,"This application requires a licence or registration key. Set your full or " +
				"trial licence key if already known, or request a full or trial licence key now");

		// Messages when issued
		stringTable.addString(3257,		"A temporary licence has been issued pending completion of purchase");
		stringTable.addString(3206,	"Purchase not completed successfully");						
		stringTable.addString(3258,			"Licence key issued");	
		stringTable.addString(3259,			"Licence key reissued");
		
		stringTable.addString(3266,		"Licence status updated");
		
		// One long paragraph, followed under the next id by a yes/no question.
		stringTable.addString(3264,"The trial period has ended and we hope that you have found this usefull. We do not " +
				"provide free applications, but instead charge a fee, kept to a small fraction of the cost of a " +
				"mobile phone device or phone operator payment plan. This enables us to continually improve our " +
				"products, provide support for new devices and develop new applications.");
		
		stringTable.addString(3265,"Update to full version now?");
		
		stringTable.addString(39,"");

		// 3903 ends in "to", so it reads as the start of a phrase rather than a full message.
		stringTable.addString(3901,"Please visit our shop");
		stringTable.addString(3902,"Please contact vendor");
		stringTable.addString(3903,"by email to");
		stringTable.addString(3904,"Please check your email and follow the instructions given");
	
	}
}
