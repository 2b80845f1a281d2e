package com.oblavan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.DeliveryAssignment
import com.oblavan.app.model.PlanDefinition
import com.oblavan.app.model.RestaurantTable
import com.oblavan.app.model.TableStatus
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Shared pieces the screens and their item classes call.

@Composable
fun SectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

@Composable
fun PremiumScreenHeading(title: String, subtitle: String, eyebrow: String) {
    Column {
        Text(eyebrow.uppercase(), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, letterSpacing = 1.7.sp, style = MaterialTheme.typography.labelMedium)
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun CeviOutlinedCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(modifier = modifier, shape = RoundedCornerShape(18.dp), content = content)
}

@Composable
fun CeviOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(14.dp), content = content)
}

@Composable
fun FoodExpressiveChip(text: String, modifier: Modifier = Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)) {
        Text(text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall)
    }
}

/** The user row in Ajustes: enabled switch and "Borrar cuenta". */
fun AdminSettingsCardContent(profile: UserProfile, vm: MainViewModel, deleting: MutableState<UserProfile?>): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(profile.displayName.ifBlank { profile.username }, fontWeight = FontWeight.Bold)
            Text("${profile.username} · ${platformRoleLabel(profile.role)}", style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = profile.active, onCheckedChange = UserEnabledAction(vm, profile))
    }
    TextButton(onClick = DeleteUserAction(profile, deleting), content = deleteAccountLabel)
}

@Composable
fun PremiumTableStation(modifier: Modifier, table: RestaurantTable, canManage: Boolean, onClick: () -> Unit, onDelete: (() -> Unit)?) {
    CeviOutlinedCard(modifier.clickable(onClick = onClick)) {
        Text("Mesa ${table.number}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp))
        Text(if (table.status == TableStatus.OCCUPIED) "Ocupada · ${table.waiterName}" else "Libre · ${table.capacity} puestos", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
        if (canManage && table.amount > 0) Text(money(table.amount), modifier = Modifier.padding(horizontal = 12.dp))
        if (onDelete != null) TextButton(onClick = onDelete) { Text("Eliminar", color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun BlinkingAssignedCard(table: RestaurantTable, onClick: () -> Unit) {
    CeviOutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)) {
        Text("Mesa ${table.number} · ${displayLabel(table.status)}", fontWeight = FontWeight.Bold, modifier = Modifier.padding(14.dp))
    }
}

@Composable
fun PlanOfferCard(plan: PlanDefinition, price: String?, popular: Boolean, selected: Boolean, onSelect: (() -> Unit)?) {
    val modifier = if (onSelect != null) Modifier.fillMaxWidth().clickable(onClick = onSelect) else Modifier.fillMaxWidth()
    CeviOutlinedCard(modifier.padding(vertical = 4.dp)) {
        Column(Modifier.padding(14.dp)) {
            Text((if (selected) "✓ " else "") + plan.displayName + (if (popular) " · Popular" else ""), fontWeight = FontWeight.Bold)
            Text(price ?: money(plan.monthlyPrice), color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
fun DeliveryCard(assignment: DeliveryAssignment, onOpen: () -> Unit) {
    CeviOutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onOpen)) {
        Column(Modifier.padding(14.dp)) {
            Text(assignment.clientName, fontWeight = FontWeight.Bold)
            Text(assignment.address, style = MaterialTheme.typography.bodySmall)
            Text("${displayLabel(assignment.status)} · ${money(assignment.total)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

fun money(value: Double): String = "$" + String.format(Locale.US, "%.2f", value)

fun formatDate(millis: Long): String =
    if (millis <= 0L) "" else SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(millis))

fun formatDeviceTime(millis: Long): String =
    if (millis <= 0L) "" else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(millis))

/** "PAST_DUE" reads "Past due"; a plain text is shown the same way. */
fun displayLabel(value: Any): String =
    value.toString().lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }

fun Enum<*>.displayLabel(): String = displayLabel(this)

fun platformRoleLabel(role: UserRole): String = when (role) {
    UserRole.SUPER_ADMIN -> "Super Admin"
    UserRole.ADMIN -> "Administrador"
    UserRole.STAFF -> "Mesero"
    UserRole.DELIVERY -> "Delivery"
}
