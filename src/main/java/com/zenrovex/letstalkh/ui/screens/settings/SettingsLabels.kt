/*
 * Translates English settings labels into the language of the first locale in the current
 * configuration. A few profile labels, including their alternate spellings, come from Android
 * string resources. All others are found by position in settingLabels and read from the same
 * position in that language's list in settingTranslations. English returns before any lookup, and
 * any label or language the tables do not cover is returned unchanged. Because it reads
 * LocalConfiguration, it can only be called from composable code.
 */
package com.zenrovex.letstalkh.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import com.zenrovex.letstalkh.R
import com.zenrovex.letstalkh.data.AppSetting

/**
 * Settings UI labels are kept in English in screen source, then mapped to the
 * active app language for display.
 */
@Composable
fun settingsLabel(value: String): String {
    val configuration = LocalConfiguration.current
    // Only the language code of the primary locale is used, so the region is ignored. It passes
    // through AppSetting.canonicalLanguageTag before being compared with "en" and the keys of
    // settingTranslations.
    val languageTag = AppSetting.canonicalLanguageTag(configuration.locales[0].language)
    // Labels are written in English in the screen source, so English needs no lookup.
    if (languageTag == "en") return value

    // These cases are checked before the index table and accept several spellings of one label.
    // For example, "Bio" and "Biodata" both resolve to R.string.biodata_label.
    when (value) {
        "Date of birth", "Date of Birth", "Wish Me On" -> return stringResource(R.string.dob_label)
        "Biodata", "Bio" -> return stringResource(R.string.biodata_label)
        "Display Name", "Name" -> return stringResource(R.string.display_name_label)
        "Email Address" -> return stringResource(R.string.email_id_label)
        "Brainchild" -> return stringResource(R.string.brainchild_label)
    }

    // indexOf needs an exact, case-sensitive match, so "settings" would not match "Settings".
    val index = settingLabels.indexOf(value)
    // A label missing from the table is shown as written.
    if (index < 0) return value
    // Example: "Chat" is at index 3, so for "fr" the result is "Discussion". A language with no
    // entry, or a list too short to reach the index, falls back to the English value.
    return settingTranslations[languageTag]?.getOrNull(index) ?: value
}

/**
 * Each position here is the index into every translation list. Adding, removing or reordering an
 * entry needs the same change in every language string, or labels shift to the wrong text without
 * any error.
 */
private val settingLabels = listOf(
    "Settings",
    "Profile",
    "Account & Privacy",
    "Chat",
    "Notifications",
    "Language",
    "Donate",
    "Invite Friend(s)",
    "Personal",
    "Group",
    "Calls",
    "Blocked Contacts",
    "Security Lock",
    "Data Migration",
    "Delete Account",
    "Save",
    "Cancel",
    "Share",
    "Continue",
    "Restore",
    "App Language",
    "Chat Language",
)

/**
 * Each language is one '|'-separated string, split once when the map is built. A translation must
 * not contain '|', and each string must keep 22 segments in settingLabels order. Keys are matched
 * against the canonical language tag.
 */
private val settingTranslations: Map<String, List<String>> = mapOf(
    "id" to "Pengaturan|Profil|Akun & Privasi|Chat|Notifikasi|Bahasa|Donasi|Undang Teman|Pribadi|Grup|Panggilan|Kontak Diblokir|Kunci Keamanan|Migrasi Data|Hapus Akun|Simpan|Batal|Bagikan|Lanjutkan|Pulihkan|Bahasa Aplikasi|Bahasa Chat",
    "ar" to "الإعدادات|الملف الشخصي|الحساب والخصوصية|الدردشة|الإشعارات|اللغة|تبرع|دعوة الأصدقاء|شخصي|المجموعات|المكالمات|جهات الاتصال المحظورة|قفل الأمان|نقل البيانات|حذف الحساب|حفظ|إلغاء|مشاركة|متابعة|استعادة|لغة التطبيق|لغة الدردشة",
    "bn" to "সেটিংস|প্রোফাইল|অ্যাকাউন্ট ও গোপনীয়তা|চ্যাট|বিজ্ঞপ্তি|ভাষা|অনুদান|বন্ধুদের আমন্ত্রণ|ব্যক্তিগত|গ্রুপ|কল|ব্লক করা পরিচিতি|নিরাপত্তা লক|তথ্য স্থানান্তর|অ্যাকাউন্ট মুছুন|সংরক্ষণ|বাতিল|শেয়ার|চালিয়ে যান|পুনরুদ্ধার|অ্যাপের ভাষা|চ্যাটের ভাষা",
    "zh" to "设置|个人资料|账户与隐私|聊天|通知|语言|捐赠|邀请朋友|个人|群组|通话|已屏蔽的联系人|安全锁|数据迁移|删除账户|保存|取消|分享|继续|恢复|应用语言|聊天语言",
    "nl" to "Instellingen|Profiel|Account en privacy|Chat|Meldingen|Taal|Doneren|Vrienden uitnodigen|Persoonlijk|Groep|Oproepen|Geblokkeerde contacten|Beveiligingsslot|Gegevens overzetten|Account verwijderen|Opslaan|Annuleren|Delen|Doorgaan|Herstellen|App-taal|Chattaal",
    "fr" to "Paramètres|Profil|Compte et confidentialité|Discussion|Notifications|Langue|Faire un don|Inviter des amis|Personnel|Groupe|Appels|Contacts bloqués|Verrouillage|Migration des données|Supprimer le compte|Enregistrer|Annuler|Partager|Continuer|Restaurer|Langue de l’application|Langue de discussion",
    "de" to "Einstellungen|Profil|Konto und Datenschutz|Chat|Benachrichtigungen|Sprache|Spenden|Freunde einladen|Persönlich|Gruppe|Anrufe|Blockierte Kontakte|Sicherheitssperre|Datenübertragung|Konto löschen|Speichern|Abbrechen|Teilen|Weiter|Wiederherstellen|App-Sprache|Chatsprache",
    "hi" to "सेटिंग्स|प्रोफ़ाइल|खाता और गोपनीयता|चैट|सूचनाएँ|भाषा|दान दें|दोस्तों को आमंत्रित करें|व्यक्तिगत|समूह|कॉल|ब्लॉक किए गए संपर्क|सुरक्षा लॉक|डेटा स्थानांतरण|खाता हटाएँ|सहेजें|रद्द करें|साझा करें|जारी रखें|पुनर्स्थापित करें|ऐप की भाषा|चैट की भाषा",
    "it" to "Impostazioni|Profilo|Account e privacy|Chat|Notifiche|Lingua|Dona|Invita amici|Personale|Gruppo|Chiamate|Contatti bloccati|Blocco di sicurezza|Migrazione dati|Elimina account|Salva|Annulla|Condividi|Continua|Ripristina|Lingua dell’app|Lingua della chat",
    "ja" to "設定|プロフィール|アカウントとプライバシー|チャット|通知|言語|寄付|友達を招待|個人|グループ|通話|ブロックした連絡先|セキュリティロック|データ移行|アカウント削除|保存|キャンセル|共有|続行|復元|アプリの言語|チャットの言語",
    "ko" to "설정|프로필|계정 및 개인정보|채팅|알림|언어|기부|친구 초대|개인|그룹|통화|차단된 연락처|보안 잠금|데이터 이전|계정 삭제|저장|취소|공유|계속|복원|앱 언어|채팅 언어",
    "pt" to "Configurações|Perfil|Conta e privacidade|Conversa|Notificações|Idioma|Doar|Convidar amigos|Pessoal|Grupo|Chamadas|Contatos bloqueados|Bloqueio de segurança|Migração de dados|Excluir conta|Salvar|Cancelar|Compartilhar|Continuar|Restaurar|Idioma do aplicativo|Idioma da conversa",
    "ru" to "Настройки|Профиль|Аккаунт и конфиденциальность|Чат|Уведомления|Язык|Пожертвовать|Пригласить друзей|Личные|Группа|Звонки|Заблокированные контакты|Защитная блокировка|Перенос данных|Удалить аккаунт|Сохранить|Отмена|Поделиться|Продолжить|Восстановить|Язык приложения|Язык чата",
    "es" to "Ajustes|Perfil|Cuenta y privacidad|Chat|Notificaciones|Idioma|Donar|Invitar amigos|Personal|Grupo|Llamadas|Contactos bloqueados|Bloqueo de seguridad|Migración de datos|Eliminar cuenta|Guardar|Cancelar|Compartir|Continuar|Restaurar|Idioma de la aplicación|Idioma del chat",
    "tr" to "Ayarlar|Profil|Hesap ve gizlilik|Sohbet|Bildirimler|Dil|Bağış yap|Arkadaşlarını davet et|Kişisel|Grup|Aramalar|Engellenen kişiler|Güvenlik kilidi|Veri aktarımı|Hesabı sil|Kaydet|İptal|Paylaş|Devam|Geri yükle|Uygulama dili|Sohbet dili",
    "ur" to "ترتیبات|پروفائل|اکاؤنٹ اور رازداری|چیٹ|اطلاعات|زبان|عطیہ دیں|دوستوں کو مدعو کریں|ذاتی|گروپ|کالز|بلاک شدہ رابطے|حفاظتی لاک|ڈیٹا کی منتقلی|اکاؤنٹ حذف کریں|محفوظ کریں|منسوخ کریں|شیئر کریں|جاری رکھیں|بحال کریں|ایپ کی زبان|چیٹ کی زبان"
).mapValues { entry -> entry.value.split('|') }
