package ph.privivex.nce.utils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import ph.privivex.nce.webservice.MinimizeAbroadException;

/**
 * The type of the outgoing per-country exceptions kept under "minimize_outABEX".
 */
public class OutgoingAbroadExceptionsType extends TypeToken<List<MinimizeAbroadException>> {
	final Common common;

	public OutgoingAbroadExceptionsType(Common common) {
		this.common = common;
	}
}
