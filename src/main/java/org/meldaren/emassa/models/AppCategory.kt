/*
 * Defines a fixed set of app categories, each with a Portuguese label, and a classifier that maps
 * an Android package name to one of them. The classifier checks the package name against an
 * ordered chain of substring tests, one keyword group per category, and returns the category of
 * the first group that matches. Names that match no keyword fall through to OTHERS, so every input
 * gets exactly one category and the function never returns null.
 */
package org.meldaren.emassa.models

/**
 * Each constant carries displayName, a Portuguese label; fromPackageName never reads it, so
 * changing a label does not change how packages are classified.
 */
enum class AppCategory(val displayName: String) {
    /**
     * The constants are listed in the same order as the classifier's branches, with OTHERS last to
     * match the else branch, though the classifier does not rely on ordinal order.
     */
    SOCIAL("Redes Sociais"),
    COMMUNICATION("Comunicação"),
    PRODUCTIVITY("Produtividade"),
    ENTERTAINMENT("Entretenimento"),
    GAMES("Jogos"),
    SHOPPING("Compras"),
    FINANCE("Finanças"),
    HEALTH("Saúde e Fitness"),
    EDUCATION("Educação"),
    PHOTO_VIDEO("Foto e Vídeo"),
    MUSIC_AUDIO("Música e Áudio"),
    NEWS("Notícias"),
    TRAVEL("Viagens"),
    TOOLS("Ferramentas"),
    /**
     * OTHERS is the fallback result of fromPackageName whenever no keyword matches, including for
     * an empty package name.
     */
    OTHERS("Outros");

    /**
     * The classifier lives in the companion so it is called on the type itself, as
     * AppCategory.fromPackageName(name), with no instance needed.
     */
    companion object {
        /**
         * Classifies by plain, case-sensitive substring search over the whole package name, so a
         * keyword can match in any segment or inside a longer word; for example "com.whatsapp"
         * contains "whatsapp" and yields COMMUNICATION, while "com.WhatsApp" fails that test
         * because contains is case-sensitive by default, and it falls through to OTHERS.
         */
        fun fromPackageName(packageName: String): AppCategory {
            // Branches are tested top to bottom and the first true one wins, so a name that holds
            // keywords from two groups gets the earlier group; for example "com.example.gamebank"
            // contains both "game" and "bank" and returns GAMES because the games test comes
            // before the finance test. Moving a branch therefore changes the result for such
            // overlapping names.
            return when {
                // Social Media
                packageName.contains("facebook") ||
                        packageName.contains("instagram") ||
                        packageName.contains("twitter") ||
                        packageName.contains("tiktok") ||
                        packageName.contains("snapchat") ||
                        packageName.contains("linkedin") ||
                        packageName.contains("reddit") ||
                        packageName.contains("pinterest") -> SOCIAL

                // Comunicação
                packageName.contains("whatsapp") ||
                        packageName.contains("telegram") ||
                        packageName.contains("messenger") ||
                        packageName.contains("skype") ||
                        packageName.contains("discord") ||
                        packageName.contains("zoom") ||
                        packageName.contains("teams") ||
                        packageName.contains("slack") -> COMMUNICATION

                // Produtividade
                packageName.contains("office") ||
                        packageName.contains("docs") ||
                        packageName.contains("sheets") ||
                        packageName.contains("slides") ||
                        packageName.contains("drive") ||
                        packageName.contains("notion") ||
                        packageName.contains("evernote") ||
                        packageName.contains("todoist") ||
                        packageName.contains("trello") -> PRODUCTIVITY

                // Entretenimento
                packageName.contains("youtube") ||
                        packageName.contains("netflix") ||
                        packageName.contains("prime.video") ||
                        packageName.contains("disney") ||
                        packageName.contains("hbo") ||
                        packageName.contains("twitch") ||
                        packageName.contains("vimeo") -> ENTERTAINMENT

                // Jogos
                packageName.contains("game") ||
                        packageName.contains("play.games") ||
                        packageName.contains("riot") ||
                        packageName.contains("supercell") ||
                        packageName.contains("minecraft") ||
                        packageName.contains("roblox") -> GAMES

                // Compras
                packageName.contains("amazon") ||
                        packageName.contains("mercadolivre") ||
                        packageName.contains("aliexpress") ||
                        packageName.contains("shopee") ||
                        packageName.contains("magazineluiza") ||
                        packageName.contains("americanas") ||
                        packageName.contains("ebay") ||
                        packageName.contains("wish") -> SHOPPING

                // Finanças
                packageName.contains("bank") ||
                        packageName.contains("banco") ||
                        packageName.contains("nubank") ||
                        packageName.contains("inter") ||
                        packageName.contains("picpay") ||
                        packageName.contains("paypal") ||
                        packageName.contains("wallet") ||
                        packageName.contains("finance") -> FINANCE

                // Saúde e Fitness
                packageName.contains("health") ||
                        packageName.contains("fitness") ||
                        packageName.contains("strava") ||
                        packageName.contains("nike") ||
                        packageName.contains("adidas") ||
                        packageName.contains("samsung.health") ||
                        packageName.contains("googlefit") -> HEALTH

                // Educação
                packageName.contains("duolingo") ||
                        packageName.contains("coursera") ||
                        packageName.contains("udemy") ||
                        packageName.contains("khan") ||
                        packageName.contains("education") ||
                        packageName.contains("learn") -> EDUCATION

                // Foto e Vídeo
                packageName.contains("camera") ||
                        packageName.contains("gallery") ||
                        packageName.contains("photos") ||
                        packageName.contains("lightroom") ||
                        packageName.contains("snapseed") ||
                        packageName.contains("vsco") ||
                        packageName.contains("tiktok") -> PHOTO_VIDEO

                // Música e Áudio
                packageName.contains("spotify") ||
                        packageName.contains("music") ||
                        packageName.contains("soundcloud") ||
                        packageName.contains("deezer") ||
                        packageName.contains("podcast") ||
                        packageName.contains("radio") -> MUSIC_AUDIO

                // Notícias
                packageName.contains("news") ||
                        packageName.contains("noticia") ||
                        packageName.contains("g1") ||
                        packageName.contains("uol") ||
                        packageName.contains("folha") ||
                        packageName.contains("estadao") -> NEWS

                // Viagens
                packageName.contains("uber") ||
                        packageName.contains("99") ||
                        packageName.contains("booking") ||
                        packageName.contains("airbnb") ||
                        packageName.contains("maps") ||
                        packageName.contains("waze") ||
                        packageName.contains("travel") -> TRAVEL

                // Ferramentas
                packageName.contains("calculator") ||
                        packageName.contains("calendar") ||
                        packageName.contains("clock") ||
                        packageName.contains("compass") ||
                        packageName.contains("flashlight") ||
                        packageName.contains("tool") -> TOOLS

                else -> OTHERS
            }
        }
    }
}
