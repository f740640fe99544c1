/*
 * Holds one stored user profile record as a plain value object. Lombok supplies its no-argument
 * constructor and every getter and setter.
 */
package com.cyrato.gameskill.data.local.memory.vo;

import androidx.annotation.Keep;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Keep
@NoArgsConstructor
@Getter
@Setter
public class UserProfileVO {
    private long id;
    private String userId;
    private String season;
    private UserProfilePayloadVO profile;
    private Double confidenceScore;
    private long updatedAt;
    private int isDelete;
}
