package com.oblavan.app

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblavan.app.data.AuthRepository
import com.oblavan.app.data.BackendApi
import com.oblavan.app.data.RestaurantRepository
import com.oblavan.app.data.SaasExperienceStore
import com.oblavan.app.data.SubscriptionRepository
import com.oblavan.app.data.TenantStore
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.PlatformUserAccount
import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.SubscriptionPlan
import com.oblavan.app.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file is one part of the MainViewModel class. It holds the actions for
// super admin access, plan offers, platform users and menu products, and it
// relies on the members below, which are declared in the other parts:
//   private fun launchAction(block: suspend () -> String)
//   private fun userFacingMessage(error: Throwable): String
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val auth = AuthRepository()
    private val repo = RestaurantRepository()
    private val tenantStore = TenantStore(application)
    private val subscriptions = SubscriptionRepository(tenantStore)
    private val saasExperience = SaasExperienceStore(application)
    private val _session = MutableStateFlow<UserProfile?>(auth.currentProfile())
    private val _message = MutableStateFlow<String?>(null)
    private val _onboardingRequired = MutableStateFlow(false)
    private val _planOfferVisible = MutableStateFlow(false)
    private val _menuPhotoBusy = MutableStateFlow<String?>(null)
    private val currentLicense: StateFlow<RestaurantLicense?> = MutableStateFlow(null)
    private val _superAdminPasswordChangeRequired = MutableStateFlow(false)
    private val _adminAccessSetupRequired = MutableStateFlow(false)

    fun changeSuperAdminPassword(currentPassword: String, newPassword: String) = launchAction {
        val profile = auth.changeSuperAdminPassword(currentPassword, newPassword)
        _session.value = profile
        // Cleared only after the change returns, so a thrown error leaves the requirement set.
        _superAdminPasswordChangeRequired.value = false
        "Contraseña Super Admin actualizada"
    }

    fun keepDefaultAdminAccess() = launchAction {
        // Throws when there is no session.
        val profile = requireNotNull(_session.value)
        auth.keepDefaultLocalAdminAccess(profile)
        _adminAccessSetupRequired.value = false
        "Puedes cambiar el acceso más adelante desde Ajustes"
    }

    fun completePremiumOnboarding() {
        // The tutorial is marked complete only for a non-blank restaurant id. The onboarding flag
        // is cleared either way.
        tenantStore.current()?.restaurantId?.takeIf(String::isNotBlank)?.let(saasExperience::completeTutorial)
        _onboardingRequired.value = false
    }

    fun showPlanOffer() {
        _planOfferVisible.value = true
    }

    fun dismissPlanOffer() {
        tenantStore.current()?.restaurantId?.takeIf(String::isNotBlank)?.let { id ->
            if (currentLicense.value?.effectivePlan() == SubscriptionPlan.FREE) {
                saasExperience.scheduleNextPlanOffer(id, System.currentTimeMillis())
            }
        }
        _planOfferVisible.value = false
    }

    fun setPlatformUserEnabled(user: PlatformUserAccount, enabled: Boolean) = launchAction {
        subscriptions.setPlatformUserEnabled(user, enabled)
        if (enabled) "Usuario habilitado" else "Usuario bloqueado"
    }

    fun resetPlatformUserPin(user: PlatformUserAccount, temporaryPin: String) = launchAction { subscriptions.resetPlatformUserPin(user, temporaryPin); "PIN temporal actualizado. El usuario podrá iniciar sesión y deberá cambiarlo." }

    fun saveProduct(product: MenuProduct) = launchAction {
        repo.saveProduct(product)
        "Producto actualizado"
    }

    fun deleteProduct(product: MenuProduct) = launchAction {
        repo.deleteProduct(product)
        "Producto eliminado del menú"
    }

    fun uploadMenuProductPhoto(context: Context, product: MenuProduct, image: Uri) {
        // Only one photo upload runs at a time. A second call returns at once while any product's
        // upload is in progress.
        if (_menuPhotoBusy.value != null) return
        viewModelScope.launch {
            // Holds the id of the product being uploaded. Null means no upload is running.
            _menuPhotoBusy.value = product.id
            try {
                // This check runs inside the try, so a blank id becomes a user message and the
                // busy flag is still cleared.
                require(product.id.isNotBlank()) { "Guarda el producto antes de agregar su foto" }
                val uploaded = BackendApi.uploadMenuProductImage(context, product.id, image)
                // A missing "url" key becomes an empty string, which then fails the https check
                // below.
                val url = uploaded["url"]?.toString().orEmpty()
                // Only an https address is saved to the product. Anything else is reported as an
                // error.
                require(url.startsWith("https://")) { "No se recibió la dirección de la foto" }
                repo.saveProduct(product.copy(imageUrl = url))
                _message.value = "Foto actualizada en el menú"
            } catch (error: Throwable) {
                _message.value = userFacingMessage(error)
            } finally {
                // Clears the flag on success and on failure alike. Without this, every later
                // upload would be ignored.
                _menuPhotoBusy.value = null
            }
        }
    }
}
