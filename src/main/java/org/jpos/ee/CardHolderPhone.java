/*
 * Holds one phone entry for a cardholder: its type, number, country, active flag and owning
 * `CardHolder`. Jackson builds it through the annotated constructor, and most setters return
 * `this` so calls can be chained. `equals`, `hashCode` and `toString` all leave out the owning
 * cardholder.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class CardHolderPhone implements Cloneable, Serializable {
    private Long id;
    private CardHolder cardHolder;
    private String type;
    private String number;
    private String country;
    /**
     * Nullable; `isActive` treats null as false.
     */
    private Boolean active;

    @JsonCreator
    public CardHolderPhone(@JsonProperty("id") Long id,
                           @JsonProperty("cardHolder") CardHolder cardHolder,
                           @JsonProperty("type") String type,
                           @JsonProperty("number") String number,
                           @JsonProperty("country") String country,
                           @JsonProperty("active") Boolean active)
    {
        this.id = id;
        this.cardHolder = cardHolder;
        this.type = type;
        this.number = number;
        this.country = country;
        this.active = active;
    }

    public CardHolderPhone() {
    }

    /**
     * Copies every field from `chP` but attaches the copy to `cH`. Because `active` is read
     * through `isActive`, a null flag in `chP` becomes false in the copy.
     */
    public CardHolderPhone(CardHolderPhone chP, CardHolder cH) {
        this.id = chP.getId();
        this.cardHolder = cH;
        this.type = chP.getType();
        this.number = chP.getNumber();
        this.country = chP.getCountry();
        this.active = chP.isActive();
    }

    /**
     * Leaves `cardHolder` null; attach it later with `setCardHolder`.
     */
    public CardHolderPhone(Long id, boolean active, String type, String number, String country) {
        this.id = id;
        this.type = type;
        this.number = number;
        this.country = country;
        this.active = active;
    }
    public Long getId() {
        return id;
    }

    public CardHolderPhone setId(Long id) {
        this.id = id;
        return this;
    }
    /**
     * Returns false for both null and FALSE, so `equals` and `hashCode` cannot tell those two
     * states apart.
     */
    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

    public CardHolderPhone setActive(boolean active) {
        this.active = active;
        return this;
    }

    public String getType() {
        return type;
    }

    public CardHolderPhone setType(String type) {
        this.type = type;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public CardHolderPhone setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Final, and compares id, active, type, number and country only. Two phones with the same
     * values on different cardholders are equal, and a null `active` matches false.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CardHolderPhone)) return false;
        CardHolderPhone that = (CardHolderPhone) o;
        return isActive() == that.isActive() &&
                Objects.equals(getId(), that.getId()) &&
                Objects.equals(getType(), that.getType()) &&
                Objects.equals(getNumber(),
                        that.getNumber()) &&
                Objects.equals(getCountry(),
                        that.getCountry());
    }

    /**
     * Hashes the same fields as `equals` and reads `active` through `isActive`, so objects that
     * are equal always hash alike.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(getId(), isActive(), getType(), getNumber(), getCountry());
    }
    public CardHolderPhone setCountry(String country) {
        this.country = country;
        return this;
    }

    /**
     * Prints `active` raw, so it can show null; the cardholder is left out.
     */
    @Override
    public String toString() {
        return "CardHolderPhone{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", number='" + number + '\'' +
                ", country='" + country + '\'' +
                ", active=" + active +
                '}';
    }

    public CardHolder getCardHolder() {
        return cardHolder;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setCardHolder(CardHolder cardHolder) {
        this.cardHolder = cardHolder;
    }
}
