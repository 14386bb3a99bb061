/*
 * Each enum constant names a persisted JSON descriptor file and says how its content is loaded at
 * startup. The storage key is the file name, suffixed with an encrypted user name when
 * CoreSettings supplies one. readFile fetches content from SharedPersistentStorage under that key,
 * and each constant's loadFromPersistence passes non-null content to its own initializer. The
 * companion reports a stored version per file, checks that every file parses as a JSON object, and
 * runs all loads in declaration order. QD_SECTIONS loads nothing but still counts in the version
 * list and the mandatory-file check.
 */
package melneno

import column.WebAppColumnsDescriptorWrapper

import com.lannelor.shared.activity.contractdetails.QuoteInfoPermissionDescriptor
import com.lannelor.shared.crypto.CryptoBadgeDescriptor
import com.lannelor.shared.persistent.CdSectionWrapperId
import com.lannelor.shared.persistent.SharedPersistentStorage
import com.connection.util.BaseUtils

import control.Control

import org.json.JSONObject

import utils.CoreSettings
import utils.NamedLogger
import utils.StringUtils

enum class WebAppDescriptorsMetaData(val fileName: String) {
    COLUMNS("columns.json") {
        override fun loadFromPersistence() {
            val payload = readFile()
            if (BaseUtils.isNotNull(payload)) {
                WebAppColumnsDescriptorWrapper.initialize(payload)
                // Sections are built from the new column data only once the allowed features are
                // initialized; otherwise this step is skipped here.
                if (Control.instance().allowedFeatures().initialized()) {
                    CdSectionWrapperId.initAllSections()
                }
            } else {
                logger.err(".loadFromPersistence Cannot initialize columns wrapper. Content: '$payload'")
            }
        }
    },
    QUOTE_INFO("quote_info.json") {
        override fun loadFromPersistence() {
            val payload = readFile()
            if (BaseUtils.isNotNull(payload)) {
                QuoteInfoPermissionDescriptor.initialize(payload)
            } else {
                logger.err(".loadFromPersistence Quote info and permission data cannot be initialized. Content: '${payload}'")
            }
        }
    },
    CRYPTO("crypto.json") {
        // CRYPTO ignores the user name, so its storage key is always the plain file name.
        override fun encryptUserFileName(): String = fileName
        override fun loadFromPersistence() {
            val payload = readFile()
            if (BaseUtils.isNotNull(payload)) {
                CryptoBadgeDescriptor.initialize(payload)
            } else {
                logger.err(".loadFromPersistence Crypto badge descriptor cannot be initialized. Content: '${payload}'")
            }
        }
    },
    WEBAPPS("webapps.json") {
        override fun loadFromPersistence() {
            val payload = readFile()
            if (BaseUtils.isNotNull(payload)) {
                RestWebAppDescriptor.createDescriptors(payload)
            } else {
                logger.err(".loadFromPersistence Crypto badge descriptor cannot be initialized. Content: '${payload}'")
            }
        }
    },
    QD_SECTIONS("qd_sections.json") {
        override fun loadFromPersistence() { }
    };

    /**
     * Validates file content and checks that it can be parsed as JSON object
     */
    private fun isFileValid(): Boolean {
        val payload = readFile()
        if (BaseUtils.isNull(payload)) {
            return false
        }

        try {
            // The object is built only as a parse check, so a JSON array or any non-object text
            // throws and makes the file invalid.
            JSONObject(payload)
        } catch (e: Exception) {
            logger.err(".file in  persistence has wrong format. Original file name: $fileName. Encrypted file name: ${encryptUserFileName()}. Exception: ${e.message}")
            return false
        }

        return true
    }

    fun fileVersion(): String = SharedPersistentStorage.instance().getWebAppFileVersion(encryptUserFileName())
    /**
     * With fileName "columns.json" and a non-null user name, the key is "columns.json_" followed
     * by StringUtils.encryptUserFileName(userName); with a null user name it is just
     * "columns.json".
     */
    open fun encryptUserFileName(): String {
        val userName = CoreSettings.userNameToEncrypt()
        return if (userName != null) {
            "${fileName}_${StringUtils.encryptUserFileName(userName)}"
        } else {
            fileName
        }
    }

    fun saveFile(version: String, content: String) =
            SharedPersistentStorage.instance().saveWebAppFile(encryptUserFileName(), version, content)

    /**
     * Any storage exception is logged and turned into an empty string, so callers never see the
     * exception.
     */
    fun readFile(): String {
        try {
            return SharedPersistentStorage.instance().readWebAppFile(encryptUserFileName())
        } catch (ex: Exception) {
            logger.err(".readFile can't read file from persistence. Original file name: $fileName. Encrypted file name: ${encryptUserFileName()}. Exception: ${ex.message}")
            return ""
        }
    }

    fun filePayload(): WebDrivenFilePayload {
        // A version is reported only for a file that reads and parses as a JSON object; otherwise
        // the payload carries the name with a null version.
        val version = if (isFileValid()) {
            fileVersion()
        } else {
            null
        }
        // The payload carries the plain file name, not the per-user storage key.
        return WebDrivenFilePayload(fileName, version)
    }

    abstract fun loadFromPersistence()

    companion object {
        private val logger = NamedLogger("WebAppDescriptorsMetaData")

        fun byFileName(fileName: String): WebAppDescriptorsMetaData? {
            return values().find { it.fileName == fileName }
        }

        // The list holds one payload per constant in declaration order, including QD_SECTIONS.
        fun filePayloadsList(): List<WebDrivenFilePayload> {
            val filePayloads = mutableListOf<WebDrivenFilePayload>()
            values().forEach {
                filePayloads.add(it.filePayload())
            }
            return filePayloads
        }

        // The check stops at the first invalid file, and for a valid file it reads the content
        // again to confirm it is non-empty.
        fun mandatoryFilesExist(): Boolean = values().all { metaData ->
            if (metaData.isFileValid()) {
                metaData.readFile().isNotEmpty()
            } else {
                false
            }
        }

        // Constants load in declaration order, and a failed read only logs an error instead of
        // stopping later loads.
        fun loadAllFromPersistence() {
            values().forEach {
                it.loadFromPersistence()
            }
        }
    }
}
