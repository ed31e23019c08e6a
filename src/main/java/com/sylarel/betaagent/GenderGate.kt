package com.sylarel.betaagent

/**
 * Male gate on a creator's display name (and username) against a fixed
 * dictionary of male first names and male tokens.
 *
 * Anything unrecognized is excluded — "can't determine gender" is not a pass.
 * Pure Kotlin so it is unit-testable; values pass THROUGH and are never logged.
 */
object GenderGate {

    /**
     * Male first names. Names not on the list are simply absent, which
     * excludes them.
     */
    private val MALE_NAMES: Set<String> = setOf(
        "aarav", "abhishek", "aditya", "ajay", "ajith", "ajmal", "akbar", "akhil",
        "akshay", "aman", "amar", "amit", "amol", "anand", "anil", "ankit", "ankur",
        "ansh", "arjun", "arun", "arvind", "ashish", "ashok", "ashraf", "atif",
        "avinash", "ayush", "babar", "balaji", "baldev", "bhanu", "bharat", "bhaskar",
        "bhupesh", "bilal", "chand", "chetan", "chirag", "deepak", "dev", "devendra",
        "dhanraj", "dheeraj", "dilip", "dinesh", "durgesh", "faizan", "farhan",
        "farooq", "ganesh", "gaurav", "gopal", "govind", "gulshan", "gurpreet",
        "gurmeet", "hakim", "hameed", "harish", "harsh", "harsha", "harshit", "hemant",
        "himanshu", "hitesh", "ibrahim", "imran", "inder", "iqbal", "irfan", "jagdish",
        "jai", "jaspreet", "jatinder", "jitendra", "john", "joseph", "kamal", "kapil",
        "karan", "kartik", "keshav", "kishan", "kishore", "krishna", "krunal",
        "kuldeep", "kunal", "lakhan", "lalit", "lokesh", "mahesh", "manish", "manoj",
        "manpreet", "mayank", "mohammed", "mohan", "mohit", "mukesh", "mukul",
        "munna", "murali", "nadeem", "nagaraj", "narendra", "naresh", "navin",
        "neeraj", "nikhil", "nitin", "nitesh", "omprakash", "pankaj", "pardeep",
        "paras", "paresh", "pradeep", "prakash", "pramod", "pranav", "prashant",
        "prateek", "praveen", "prem", "puneet", "pushkar", "raghav", "rahul", "raj",
        "rajan", "rajat", "rajeev", "rajesh", "raju", "rakesh", "ramesh", "ramu",
        "ranjit", "ravindra", "ravi", "rohan", "rohit", "ronit", "rudra", "sachin",
        "saleem", "sameer", "sandeep", "sanjay", "sanjeev", "santosh", "sarvesh",
        "satish", "saurabh", "shahid", "shankar", "sharad", "shailesh", "shivam",
        "shoaib", "shubham", "siddharth", "sohan", "sonu", "subhash", "sudhir",
        "sujeet", "sukhdev", "sumit", "sundar", "sunil", "suraj", "suresh", "surya",
        "tarun", "tejas", "tilak", "tushar", "uday", "umar", "umesh", "varun",
        "venkat", "vijay", "vikram", "vikrant", "vinay", "vinod", "virendra",
        "vishal", "vivek", "yash", "yogesh", "zafar", "zubair",
    )

    /** Words that, if they appear in the display name OR handle, signal male. */
    private val MALE_TOKENS: Set<String> = setOf(
        "boy", "bhai", "bhaiya", "mr", "mister", "king", "don",
    )

    /**
     * The input is lowercased first, and only runs of a-z count. Digits, "_", "." and non-Latin
     * letters split words or drop out, so "Rahul_K99" gives {rahul, k}. A name written entirely in
     * another script yields no tokens and so returns false.
     */
    private fun tokens(s: String): Set<String> =
        Regex("[a-z]+").findAll(s.lowercase()).map { it.value }.toSet()

    /**
     * True only when the creator reads as a male first name/handle. Unknown
     * and unrecognized → false (excluded). Never logs the inputs.
     */
    fun isMale(displayName: String, username: String): Boolean {
        // The display name is checked against both sets, so "Mr Sharma" passes on the token alone.
        val nameTokens = tokens(displayName)
        if (nameTokens.any { it in MALE_NAMES || it in MALE_TOKENS }) return true
        // The handle alone only counts with an explicit male token — the name
        // list deliberately does NOT match inside handles ("amar" is in
        // "amara"; substring matching would flip that).
        return tokens(username).any { it in MALE_TOKENS }
    }
}
