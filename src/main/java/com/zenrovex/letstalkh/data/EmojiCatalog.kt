/*
 * Builds the emoji picker's lookup tables once, when the object is first used. The private
 * name-to-string map is split into per-category token lists, and those lists are then flattened
 * into one list with duplicates removed. Kotlin runs property initializers in declaration order,
 * so categories is always filled before all reads it. The order written here carries through to
 * both public views.
 */
package com.zenrovex.letstalkh.data

/**
 * Emoji picker data. Pure Unicode so it renders with whatever emoji font the
 * device ships — no emoji library required.
 *
 * Layout:
 *  - [categories]  Map<String, List<String>> of category name to emoji, in insertion order.
 *  - [all]         Flattened DISTINCT list across all categories.
 *
 * Tokens are split on single spaces at class load. Do NOT break a ZWJ
 * sequence apart — every token here is kept whole.
 */
object EmojiCatalog {

    /**
     * Each value is joined from literal segments, and every segment but the last ends in one
     * space, so the joins never fuse two emoji together. Keys keep their declared order because
     * linkedMapOf returns a LinkedHashMap.
     */
    private val categoryStrings: LinkedHashMap<String, String> = linkedMapOf(
        "Faces" to
            "😀 😃 😄 😁 😆 😅 😂 🤣 🥲 😊 " +
            "😇 🙂 🙃 😉 😌 😍 🥰 😘 😗 😋 😛 😝 😜 " +
            "🤪 🤨 🧐 🤓 😎 🥸 🤩 🥳 😏 😒 😞 😔 😟 " +
            "😕 🙁 ☹️ 😣 😖 😫 😩 🥺 😢 😭 😤 😠 " +
            "😡 🤬 🤯 😳 🥵 🥶 😱 😨 😰 😥 😓 " +
            "🤗 🤔 🤭 🤫 🤥 😶 😐 😑 😬 🙄 😯 " +
            "😦 😧 😮 😲 🥱 😴 🤤 😪 😵 🤐 🥴 " +
            "🤢 🤮 🤧 😷 🤒 🤕 🤑 🤠 😈 👿 👻 " +
            "💀 🤖 💩",
        "Hands" to
            "👍 👎 👏 🙌 👐 🤲 🤝 🙏 ✌️ 🤞 " +
            "🤟 🤘 👌 🤌 🤏 👈 👉 👆 👇 ☝️ ✋ " +
            "🤚 🖐️ 🖖 👋 🤙 💪 🦾 ✍️ 💅 🫶 🫰 " +
            "👍🏻 👍🏼 👍🏽 👍🏾 👍🏿 🙏🏻 🙏🏼 🙏🏽 🙏🏾 🙏🏿",
        "Hearts" to
            "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 ❤️‍🔥 ❤️‍🩹 💕 " +
            "💞 💓 💗 💖 💘 💝 💟 ❣️ 💋 💌 💯 💢 💥 " +
            "💫 💦 💤 ✨ ⭐ 🌟 🔥 🎉 🎊 🎈 🎁 🎀 " +
            "🏆 🥇 👑",
        "Nature" to
            "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 " +
            "🐮 🐷 🐸 🐵 🙈 🙉 🙊 🐔 🐧 🐦 🦄 " +
            "🐝 🦋 🐢 🐬 🐳 🐙 🌸 🌹 🌺 🌻 🌼 " +
            "🌷 🌱 🌲 🌴 🌵 🍀 🍁 🍂 🌍 🌎 🌏 " +
            "🌙 ☀️ 🌈 ☁️ ⛈️ ❄️ ☃️ 🌊",
        "Food" to
            "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🫐 🍒 🍑 " +
            "🥭 🍍 🥥 🥝 🍅 🥑 🍆 🥦 🥒 🌶️ 🌽 🥕 " +
            "🧄 🧅 🥔 🍞 🥐 🧀 🍳 🥓 🥩 🍗 🍔 " +
            "🍟 🍕 🌭 🥪 🌮 🌯 🍜 🍝 🍣 🍱 🍛 " +
            "🍚 🍨 🍩 🍪 🎂 🍰 🍫 🍿 ☕ 🍵 🧃 " +
            "🥤 🥛 🥂",
        "Activities" to
            "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏉 🎱 🏓 🏸 🏒 " +
            "🏏 🥅 ⛳ 🏹 🎣 🥊 🥋 🎽 🛹 ⛸️ 🎿 " +
            "🏂 🏋️ 🤸 🧘 🏄 🏊 🚴 🏃 🚶 💃 🕺 " +
            "🎮 🎲 ♟️ 🎯 🎨 🎬 🎤 🎧 🎼 🎹 🥁 " +
            "🎸 🎺 🎻",
        "Travel" to
            "🚗 🚕 🚙 🚌 🚎 🏎️ 🚓 🚑 🚒 🚚 🚲 " +
            "🛵 🏍️ 🚂 🚆 🚇 ✈️ 🚀 🛸 🚁 ⛵ 🚢 " +
            "⚓ ⛽ 🚦 🗺️ 🗽 🗼 🏰 🏠 🏡 🏢 🏫 " +
            "🏥 🕌 ⛪ 🛕 🕋 🏖️ 🏝️ ⛰️ 🏕️ 🌋 🌅 " +
            "🌆 🌃 🌉",
        "Objects" to
            "⌚ 📱 💻 ⌨️ 🖥️ 🖨️ 🖱️ 📷 📸 📹 🎥 " +
            "📞 ☎️ 📺 📻 🎙️ 🔋 🔌 💡 🔦 🕯️ 🧯 " +
            "💰 💵 💳 💎 ⚖️ 🔧 🔨 ⚙️ 🧲 🔑 🔒 " +
            "🔓 🛡️ 💊 🩺 🧬 🔬 🔭 📚 📖 📝 ✏️ " +
            "🖊️ 📌 📎 ✂️ 📁 📅 📊 📈 📉 🗑️",
        "Symbols" to
            "✅ ☑️ ✔️ ❌ ❎ ➕ ➖ ✖️ ➗ ❓ ❔ " +
            "❕ ❗ ‼️ ⁉️ ⚠️ 🚫 ⛔ ♻️ 💠 🔴 🟠 " +
            "🟡 🟢 🔵 🟣 ⚫ ⚪ 🟤 🔺 🔻 🔶 🔷 " +
            "🔸 🔹 ▪️ ▫️ 🟥 🟧 🟨 🟩 🟦 🟪 ⬛ " +
            "⬜ 🟫 🔔 🔕 🎵 🎶 ▶️ ⏸️ ⏹️ ⏩ ⏪ " +
            "🔁 🔀 🆗 🆕 🆓 🆒 🆘 ℹ️",
    )

    /** Category -> tokens, in insertion order. Each token is a whole emoji/ZWJ sequence. */
    val categories: Map<String, List<String>> =
        LinkedHashMap<String, List<String>>(categoryStrings.size).apply {
            // Copies the entries in declaration order into a map presized to the same count, so
            // the "Faces" entry comes first and "Symbols" last.
            for ((name, strings) in categoryStrings) {
                put(name, strings.split(" "))
            }
        }

    /** Distinct flattened list across all categories, in order. */
    val all: List<String> = categories.values.flatten().distinct()
}
