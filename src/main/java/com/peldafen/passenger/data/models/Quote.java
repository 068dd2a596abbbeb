/*
 * Model subtype with no fields or methods of its own. Any state it has comes from Model.
 */
package com.peldafen.passenger.data.models;

public class Quote extends Model {
}
