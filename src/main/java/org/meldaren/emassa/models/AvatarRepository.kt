/*
 * Supplies a fixed catalog of twelve animal avatars and lookups over it by id. Each call to
 * getAllAvatars builds a new list, which getAvatarById scans linearly, returning null for an
 * unknown id.
 */
package org.meldaren.emassa.models

import org.meldaren.emassa.R

object AvatarRepository {
    fun getAllAvatars(): List<Avatar> {
        return listOf(
            Avatar("bear", "Urso", R.drawable.bear),
            Avatar("cat", "Gato", R.drawable.cat),
            Avatar("crab", "Caranguejo", R.drawable.crab),
            Avatar("dog", "Cachorro", R.drawable.dog),
            Avatar("fox", "Raposa", R.drawable.fox),
            Avatar("monkey", "Macaco", R.drawable.monkey),
            Avatar("owl", "Coruja", R.drawable.owl),
            Avatar("panda", "Panda", R.drawable.panda),
            Avatar("rabbit", "Coelho", R.drawable.rabbit),
            Avatar("sheep", "Ovelha", R.drawable.sheep),
            Avatar("snail", "Caracol", R.drawable.snail),
            Avatar("turtle", "Tartaruga", R.drawable.turtle)
        )
    }

    fun getAvatarById(id: String): Avatar? {
        return getAllAvatars().find { it.id == id }
    }

    /**
     * A null id and an id absent from the catalog both give null.
     */
    fun getAvatarDrawable(id: String?): Int? {
        return id?.let { getAvatarById(it)?.drawableRes }
    }
}
